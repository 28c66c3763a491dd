/*
 * Starts the game with one folder pack holding a red stone texture. It hooks a counting reload
 * listener and a RenderGlobal subclass that counts func_72712_a calls, then drives two rounds of
 * func_110436_a. The first round recolours the texture and shows that a repeated call leaves the
 * running reload alone. The second adds pack b mid-reload and shows the running reload is dropped
 * and a new one completes. finish ticks until AsyncResourceReload reports done, and stonePixel
 * reads the sprite's top-left atlas pixel.
 */
package com.github.norlarel.classtransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.ResourceManager;
import net.minecraft.client.resources.ResourceManagerReloadListener;
import net.minecraft.client.resources.SimpleReloadableResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Перезагрузка в игре — атласы в фоне, отложенные слушатели, подмена по тикам. */
@RunWith(GameRunner.class)
public class AsyncResourceReloadTest {

    /**
     * Counters written from the anonymous overrides below and read by the assertions.
     */
    static int listenerCalls;
    static int chunkRebuilds;

    @Test
    public void reloadRunsInBackgroundSwapsOverTicksSkipsSamePacksAndRestartsOnOthers() throws Exception {
        File dir = Game.dir();
        File stone = new File(dir, "resourcepacks/a/assets/minecraft/textures/blocks/stone.png");
        Game.png(stone, 16, 16, 0xFFFF0000);
        Minecraft mc = Game.start(dir);
        ((SimpleReloadableResourceManager) mc.func_110442_L()).func_110542_a(new ResourceManagerReloadListener() {
            @Override
            public void func_110549_a(ResourceManager manager) {
                listenerCalls++;
            }
        });
        mc.field_71438_f = new RenderGlobal(mc) {
            @Override
            public void func_72712_a() {
                chunkRebuilds++;
            }
        };
        // One tick after startup, then the listener count is zeroed so only calls caused by the
        // reloads below are counted.
        mc.func_71407_l();
        listenerCalls = 0;

        Game.png(stone, 16, 16, 0xFF0000FF);
        mc.func_110436_a();
        assertTrue(AsyncResourceReload.inProgress());
        assertTrue(AsyncResourceReload.progress() < 1f);
        assertEquals("слушатели после TextureManager отложены", 0, listenerCalls);
        mc.func_110436_a(); // те же паки поверх незаконченной — пропущена
        finish(mc);
        // One listener call and one func_72712_a call despite two func_110436_a calls, since the
        // second was skipped.
        assertEquals(1, listenerCalls);
        assertEquals(1, chunkRebuilds);
        assertEquals(0xFF0000FF, stonePixel(mc));

        mc.func_110436_a();
        assertTrue(AsyncResourceReload.inProgress());
        // Adding pack b changes the pack list while the reload begun on the line above is still
        // running.
        Game.png(new File(dir, "resourcepacks/b/assets/minecraft/textures/blocks/stone.png"), 16, 16, 0xFF00FF00);
        mc.func_110436_a(); // другие паки — фон отменён, перезагрузка заново
        finish(mc);
        assertEquals("отменённая так и не дошла до слушателей", 2, listenerCalls);
        assertEquals(2, chunkRebuilds);
        assertEquals(0xFF00FF00, stonePixel(mc));
    }

    private static void finish(Minecraft mc) throws InterruptedException {
        // Up to 400 ticks with 5 ms sleeps, so roughly 2 s plus tick time, before the assertions
        // below decide.
        for (int i = 0; i < 400 && AsyncResourceReload.inProgress(); i++) {
            mc.func_71407_l();
            Thread.sleep(5);
        }
        assertFalse(AsyncResourceReload.inProgress());
        assertEquals(1f, AsyncResourceReload.progress(), 0f);
    }

    private static int stonePixel(Minecraft mc) {
        TextureMap map = (TextureMap) mc.func_110434_K().func_110581_b(TextureMap.field_110575_b);
        TextureAtlasSprite stone = map.func_110572_b("stone");
        int[][] atlas = Game.texture(map.func_110552_b());
        // Row func_110967_i times the atlas width plus column func_130010_a gives the sprite's
        // top-left pixel.
        return atlas[1][stone.func_110967_i() * atlas[0][0] + stone.func_130010_a()];
    }
}
