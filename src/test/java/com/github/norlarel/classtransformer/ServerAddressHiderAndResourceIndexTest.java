package com.github.norlarel.classtransformer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.minecraft.client.Minecraft;

import org.junit.Test;

public class ServerAddressHiderAndResourceIndexTest {

    @Test
    public void hidesServerAddressAndIndexesFolderUntilInvalidated() throws Exception {
        File dir = Game.dir();
        Minecraft mc = new Minecraft(dir, 854, 480);
        ServerAddressHider.apply();
        assertTrue(mc.field_71474_y.field_80005_w);

        File pack = new File(dir, "resourcepacks/folder");
        Game.png(new File(pack, "assets/minecraft/textures/blocks/a.png"), 16, 16, 0xFF00FF00);
        assertTrue(ResourceIndex.hasFile(pack, "assets/minecraft/textures/blocks/a.png"));
        assertFalse(ResourceIndex.hasFile(pack, "assets/minecraft/textures/blocks"));
        Game.png(new File(pack, "assets/minecraft/textures/blocks/b.png"), 16, 16, 0xFF00FF00);
        assertFalse(ResourceIndex.hasFile(pack, "assets/minecraft/textures/blocks/b.png"));
        ResourceIndex.invalidateFolders();
        assertTrue(ResourceIndex.hasFile(pack, "assets/minecraft/textures/blocks/b.png"));
    }
}
