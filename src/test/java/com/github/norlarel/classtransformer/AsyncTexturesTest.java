/*
 * Starts the game with three GUI textures in a folder pack and binds two of them. Before a reload,
 * plain.png gets a new colour and an mcmeta asking for blur and clamp, and broken.png is
 * overwritten with bytes that do not decode. late.png is first bound from a reload listener. The
 * checks show plain.png keeps its old pixels until later ticks upload the new ones with the mcmeta
 * filter and wrap. They also show late.png starts as a 1x1 placeholder and the broken file ends as
 * TextureUtil.field_111001_a.
 */
package com.github.norlarel.classtransformer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.resources.ResourceManager;
import net.minecraft.client.resources.ResourceManagerReloadListener;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.util.ResourceLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.opengl.GL11;

/** Не-атласные текстуры читаются в фоне и заливаются по тикам. */
@RunWith(GameRunner.class)
public class AsyncTexturesTest {

    private static final ResourceLocation PLAIN = new ResourceLocation("textures/gui/plain.png");
    private static final ResourceLocation LATE = new ResourceLocation("textures/gui/late.png");
    private static final ResourceLocation BROKEN = new ResourceLocation("textures/gui/broken.png");

    /**
     * Stays false until just before the reload, so the listener binds LATE only from that reload
     * on.
     */
    static boolean bindLate;

    @Test
    public void texturesAreReadInBackgroundAndUploadedInTicks() throws Exception {
        File dir = Game.dir();
        File gui = new File(dir, "resourcepacks/a/assets/minecraft/textures/gui");
        Game.png(new File(gui, "plain.png"), 8, 8, 0xFFFF0000);
        Game.png(new File(gui, "broken.png"), 8, 8, 0xFFFF0000);
        Game.png(new File(gui, "late.png"), 4, 4, 0xFF00FF00);
        final Minecraft mc = Game.start(dir);
        final TextureManager textures = mc.func_110434_K();
        textures.func_110577_a(PLAIN);
        textures.func_110577_a(BROKEN);
        // A tick after the first binds, before the listener is added and the files change.
        mc.func_71407_l();
        ((SimpleReloadableResourceManager) mc.func_110442_L()).func_110542_a(new ResourceManagerReloadListener() {
            @Override
            public void func_110549_a(ResourceManager manager) {
                if (bindLate) {
                    textures.func_110577_a(LATE);
                }
            }
        });

        Game.png(new File(gui, "plain.png"), 8, 8, 0xFF0000FF);
        try (FileOutputStream out = new FileOutputStream(new File(gui, "plain.png.mcmeta"))) {
            out.write("{\"texture\": {\"blur\": true, \"clamp\": true}}".getBytes("UTF-8"));
        }
        try (FileOutputStream out = new FileOutputStream(new File(gui, "broken.png"))) {
            // This content cannot be decoded as an image, so it has to take the path the assertion
            // at the end checks.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0});
        }
        bindLate = true;
        mc.func_110436_a();
        // Right after func_110436_a the old red pixels are still what PLAIN shows.
        assertPixels(textures, PLAIN, 8, 0xFFFF0000);
        for (int i = 0; i < 400 && AsyncResourceReload.inProgress(); i++) {
            mc.func_71407_l();
            Thread.sleep(5);
        }
        assertFalse(AsyncResourceReload.inProgress());
        // Even after the reload reports done, LATE is still 1 pixel wide; its 4x4 image needs
        // further ticks.
        assertEquals("поздняя пока заглушка 1x1", 1, Game.texture(textures.func_110581_b(LATE).func_110552_b())[0][0]);
        // Ten more ticks give the queued uploads time to land.
        for (int i = 0; i < 10; i++) {
            mc.func_71407_l();
        }
        assertPixels(textures, PLAIN, 8, 0xFF0000FF);
        // Game.texture inside the assertPixels call above left PLAIN bound, so these queries read
        // its parameters: blur shows as GL_LINEAR, clamp as GL_CLAMP.
        assertEquals(GL11.GL_LINEAR, GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER));
        assertEquals(GL11.GL_CLAMP, GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S));
        assertPixels(textures, LATE, 4, 0xFF00FF00);
        assertSame("битый png прошёл обычным синхронным loadTexture", TextureUtil.field_111001_a, textures.func_110581_b(BROKEN));
    }

    private static void assertPixels(TextureManager textures, ResourceLocation location, int size, int argb) {
        // Builds size*size copies of the colour, e.g. 64 entries for size 8; the array comparison
        // also fails if the texture has another size.
        int[] expected = new int[size * size];
        Arrays.fill(expected, argb);
        assertArrayEquals(location.toString(), expected, Game.texture(textures.func_110581_b(location).func_110552_b())[1]);
    }
}
