// Заглушка хоста: Minecraft 1.6.4 — шрифт: ширины символов по картинке ascii.png (сетка 16×16).
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.ResourceManager;
import net.minecraft.client.resources.ResourceManagerReloadListener;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;

public class FontRenderer implements ResourceManagerReloadListener {

    private final int[] field_78286_d = new int[256];
    private final ResourceLocation field_111273_g;
    private final TextureManager field_78298_i;

    /**
     * settings and the unicode flag are ignored here, whereas the real renderer stores both.
     */
    public FontRenderer(GameSettings settings, ResourceLocation font, TextureManager textures, boolean unicode) {
        field_111273_g = font;
        field_78298_i = textures;
    }

    @Override
    public void func_110549_a(ResourceManager manager) {
        BufferedImage image;
        try (InputStream in = manager.func_110536_a(field_111273_g).func_110527_b()) {
            image = ImageIO.read(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        int cell = image.getWidth() / 16;
        for (int c = 0; c < 256; c++) {
            int last = -1;
            for (int x = 0; x < cell; x++) {
                for (int y = 0; y < cell; y++) {
                    if ((image.getRGB(c % 16 * cell + x, c / 16 * cell + y) >>> 24) != 0) {
                        last = x;
                    }
                }
            }
            field_78286_d[c] = c == 32 ? 4 : (last + 1) * 8 / cell + 1;
        }
        field_78298_i.func_110577_a(field_111273_g);
    }

    public int func_78263_a(char c) {
        return field_78286_d[c];
    }
}
