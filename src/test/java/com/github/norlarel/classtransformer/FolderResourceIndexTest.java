/*
 * Starts the game with a folder pack holding a.png and takes that pack from the resource manager.
 * It then asks the pack about b.png, written after startup. The answer stays false until
 * func_110436_a runs.
 */
package com.github.norlarel.classtransformer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.FolderResourcePack;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.util.ResourceLocation;

import org.junit.Test;
import org.junit.runner.RunWith;

/** FolderResourcePack отвечает по индексу, который каждая перезагрузка строит заново. */
@RunWith(GameRunner.class)
public class FolderResourceIndexTest {

    @Test
    public void fileAddedToFolderIsFoundAfterNextReloadOnly() throws Exception {
        File dir = Game.dir();
        File blocks = new File(dir, "resourcepacks/folder/assets/minecraft/textures/blocks");
        Game.png(new File(blocks, "a.png"), 16, 16, 0xFF00FF00);
        Minecraft mc = Game.start(dir);
        // Index 1 of getPacks is cast to FolderResourcePack; the cast fails if the folder pack is
        // not at that position.
        FolderResourcePack pack = (FolderResourcePack) ((SimpleReloadableResourceManager) mc.func_110442_L()).getPacks().get(1);
        assertTrue(pack.func_110589_b(new ResourceLocation("textures/blocks/a.png")));

        ResourceLocation added = new ResourceLocation("textures/blocks/b.png");
        Game.png(new File(blocks, "b.png"), 16, 16, 0xFF00FF00);
        // b.png already exists on disk, but the index built at startup does not list it.
        assertFalse("до перезагрузки индекс прежний", pack.func_110589_b(added));
        mc.func_110436_a();
        assertTrue(pack.func_110589_b(added));
    }
}
