/*
 * Writes seven single-colour block textures of mixed sizes into a folder pack and starts the game
 * once. It then reads the stitched atlas back from GL. For each sprite it checks the size,
 * sheetWidth, every pixel, and that its rectangle meets no earlier sprite's.
 */
package com.github.norlarel.classtransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;

import org.junit.Test;
import org.junit.runner.RunWith;

/** При загрузке (тиков ещё не было) атлас сшивается параллельным путём AsyncAtlas. */
@RunWith(GameRunner.class)
public class AsyncAtlasBootTest {

    @Test
    public void bootAtlasIsStitchedInParallelWithEverySpriteInPlace() throws Exception {
        File dir = Game.dir();
        File blocks = new File(dir, "resourcepacks/folder/assets/minecraft/textures/blocks");
        // Sizes from 8 to 64 with repeats give the packer unequal squares to place; entry i also
        // fixes the size of texture bi.
        int[] sizes = {16, 32, 16, 8, 64, 16, 32};
        for (int i = 0; i < sizes.length; i++) {
            // Colour for i is opaque black plus i*0x2F1357, e.g. i=2 gives 0xFF5E26AE, so the
            // pixel check can tell every sprite apart.
            Game.png(new File(blocks, "b" + i + ".png"), sizes[i], sizes[i], 0xFF000000 | (i * 0x2F1357));
        }
        Minecraft mc = Game.start(dir);
        TextureMap map = (TextureMap) mc.func_110434_K().func_110581_b(TextureMap.field_110575_b);
        int[][] atlas = Game.texture(map.func_110552_b());
        // atlas[0][0] is the GL texture width, used as the row stride into the row-major atlas[1].
        int width = atlas[0][0];
        TextureAtlasSprite[] sprites = new TextureAtlasSprite[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            TextureAtlasSprite s = map.func_110572_b("b" + i);
            sprites[i] = s;
            assertEquals(sizes[i], s.func_94211_a());
            assertEquals("размер листа ставит только AsyncAtlas.finish", width, s.sheetWidth);
            for (int y = 0; y < sizes[i]; y++) {
                for (int x = 0; x < sizes[i]; x++) {
                    // func_110967_i supplies the sprite's row offset and func_130010_a its column
                    // offset in that index formula.
                    int pixel = atlas[1][(s.func_110967_i() + y) * width + s.func_130010_a() + x];
                    assertEquals(0xFF000000 | (i * 0x2F1357), pixel);
                }
            }
            // Two rectangles overlap only when both their x ranges and their y ranges intersect,
            // which is what the condition below spells out.
            for (int j = 0; j < i; j++) {
                TextureAtlasSprite o = sprites[j];
                assertNotSame(s, o);
                assertFalse("b" + i + " и b" + j + " перекрываются",
                        s.func_130010_a() < o.func_130010_a() + o.func_94211_a() && o.func_130010_a() < s.func_130010_a() + s.func_94211_a()
                        && s.func_110967_i() < o.func_110967_i() + o.func_94216_b() && o.func_110967_i() < s.func_110967_i() + s.func_94216_b());
            }
        }
    }
}
