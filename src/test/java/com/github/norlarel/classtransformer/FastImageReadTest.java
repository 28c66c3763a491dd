/*
 * Writes one 8x4 image as a real PNG and as a BMP saved under a .png name. It loads both as
 * SimpleTexture after startup and compares the uploaded pixels with the source. It then checks
 * that transformed TextureAtlasSprite and SimpleTexture bytecode references FastImageRead. Finally
 * it calls FastImageRead.read directly, checking pixels match ImageIO, the stream stays open, and
 * a GIF still decodes.
 */
package com.github.norlarel.classtransformer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ResourceLocation;

import org.junit.Test;
import org.junit.runner.RunWith;

/** ImageIO.read в TextureAtlasSprite и SimpleTexture идёт через FastImageRead.read. */
@RunWith(GameRunner.class)
public class FastImageReadTest {

    @Test
    public void gameReadsPngAndOtherImagesThroughFastImageRead() throws Exception {
        BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 32; i++) {
            // Pixel i sits at (i%8, i/8) with colour i*0x070B0D, e.g. i=3 gives 0xFF152127 at
            // (3,0).
            image.setRGB(i % 8, i / 8, 0xFF000000 | i * 0x070B0D);
        }
        File dir = Game.dir();
        File gui = new File(dir, "resourcepacks/a/assets/minecraft/textures/gui");
        gui.mkdirs();
        ImageIO.write(image, "png", new File(gui, "png.png"));
        // Same pixels in BMP format behind a .png name, so the reader must cope with content that
        // is not PNG.
        ImageIO.write(image, "bmp", new File(gui, "bmp.png"));
        Minecraft mc = Game.start(dir);
        int[] expected = image.getRGB(0, 0, 8, 4, null, 0, 8);
        for (String name : new String[]{"png", "bmp"}) {
            ResourceLocation location = new ResourceLocation("textures/gui/" + name + ".png");
            assertTrue(mc.func_110434_K().func_110579_a(location, new net.minecraft.client.renderer.texture.SimpleTexture(location)));
            assertArrayEquals(name, expected, Game.texture(mc.func_110434_K().func_110581_b(location).func_110552_b())[1]);
        }
        for (String name : new String[]{"TextureAtlasSprite", "SimpleTexture"}) {
            // ISO-8859-1 maps each byte to one char, so the internal class name in the constant
            // pool shows up as plain text.
            String code = new String(CoreModTest.transformed("net.minecraft.client.renderer.texture." + name), "ISO-8859-1");
            assertTrue(code.contains("com/github/norlarel/classtransformer/FastImageRead"));
        }

        byte[] png = Files.readAllBytes(new File(gui, "png.png").toPath());
        final boolean[] closed = new boolean[1];
        // Overriding close records whether read closes the stream it is given.
        BufferedImage read = FastImageRead.read(new ByteArrayInputStream(png) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        assertArrayEquals(ImageIO.read(new ByteArrayInputStream(png)).getRGB(0, 0, 8, 4, null, 0, 8),
                read.getRGB(0, 0, 8, 4, null, 0, 8));
        assertFalse("поток не закрыт", closed[0]);
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "gif", gif);
        // A 3x2 GIF must still decode; its width of 3 is the check.
        assertEquals(3, FastImageRead.read(new ByteArrayInputStream(gif.toByteArray())).getWidth());
    }
}
