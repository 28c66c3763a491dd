// Заглушка хоста: Minecraft 1.6.4 + OptiFine — упаковка спрайтов в атлас рядами, от высоких к низким.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Stitcher {

    private final int maxWidth;
    private final int maxHeight;
    private final List<TextureAtlasSprite> sprites = new ArrayList<TextureAtlasSprite>();
    private int currentWidth;
    private int currentHeight;
    // OptiFine
    private int minTileDimension = 1;

    /**
     * forcePowerOf2 is ignored and both sides are always rounded up to powers of two; the real
     * stitcher rounds only when it is true.
     */
    public Stitcher(int maxWidth, int maxHeight, boolean forcePowerOf2) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public void func_110934_a(TextureAtlasSprite sprite) {
        sprites.add(sprite);
    }

    public void func_94305_f() {
        Collections.sort(sprites, new Comparator<TextureAtlasSprite>() {
            @Override
            public int compare(TextureAtlasSprite a, TextureAtlasSprite b) {
                return b.func_94216_b() - a.func_94216_b();
            }
        });
        long area = 0;
        int widest = 1;
        for (TextureAtlasSprite sprite : sprites) {
            area += (long) sprite.func_94211_a() * sprite.func_94216_b();
            widest = Math.max(widest, sprite.func_94211_a());
        }
        currentWidth = pow2(Math.max(widest, (int) Math.ceil(Math.sqrt(area))));
        int x = 0;
        int y = 0;
        int row = 0;
        for (TextureAtlasSprite sprite : sprites) {
            if (x + sprite.func_94211_a() > currentWidth) {
                x = 0;
                y += row;
                row = 0;
            }
            sprite.func_110971_a(currentWidth, 0, x, y, false);
            x += sprite.func_94211_a();
            row = Math.max(row, sprite.func_94216_b());
        }
        currentHeight = pow2(y + row);
        if (currentWidth > maxWidth || currentHeight > maxHeight) {
            // This stub throws IllegalStateException, where the real stitcher throws its own
            // StitcherException.
            throw new IllegalStateException("Unable to fit: " + currentWidth + "x" + currentHeight);
        }
    }

    private static int pow2(int n) {
        int p = 1;
        while (p < n) {
            p <<= 1;
        }
        return p;
    }

    public int func_110935_a() {
        return currentWidth;
    }

    public int func_110936_b() {
        return currentHeight;
    }

    public List func_94309_g() {
        return sprites;
    }
}
