/*
 * Runs inside the LaunchClassLoader that GameRunner sets up and inspects that loader's private
 * transformers list. It checks that exactly one transformer is registered and that every PATCHED
 * class comes out with different bytes yet still loads. GuiButton must pass through unchanged. It
 * then loads mods for a bare client and posts GuiOpenEvent twice on the Forge bus.
 * FastImageReadTest reuses the static transformed helper to look into patched bytecode.
 */
package com.github.norlarel.classtransformer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cpw.mods.fml.common.Loader;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiSelectWorld;
import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.Launch;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Плагин из FMLCorePlugin, трансформер в загрузчике, контейнер мода, SingleplayerLock на шине. */
@RunWith(GameRunner.class)
public class CoreModTest {

    /**
     * Classes whose bytes the transformer must change; each must also load through
     * Launch.classLoader afterwards.
     */
    private static final String[] PATCHED = {"net.minecraft.client.resources.SimpleReloadableResourceManager",
        "net.minecraft.client.Minecraft", "net.minecraft.client.renderer.texture.TextureMap",
        "net.minecraft.client.renderer.texture.TextureManager", "net.minecraft.client.renderer.texture.TextureAtlasSprite",
        "net.minecraft.client.renderer.texture.SimpleTexture", "net.minecraft.client.gui.GuiMainMenu",
        "net.minecraft.client.gui.GuiMultiplayer", "net.minecraft.util.ScreenShotHelper",
        "cpw.mods.fml.common.discovery.ModCandidate", "cpw.mods.fml.common.LoadController",
        "software.bernie.geckolib3.resource.GeckoLibCache", "net.minecraft.client.resources.FolderResourcePack"};

    @Test
    public void transformerPatchesGameClassesAndContainerRegistersLock() throws Exception {
        // The test class itself must come from the launch loader, or the game classes it names
        // would not be the transformed ones.
        assertSame(Launch.classLoader, getClass().getClassLoader());
        Field field = Launch.classLoader.getClass().getDeclaredField("transformers");
        field.setAccessible(true);
        assertEquals(1, ((List<?>) field.get(Launch.classLoader)).size());
        for (String name : PATCHED) {
            assertFalse(name, java.util.Arrays.equals(bytes(name), transformed(name)));
            // Loading with initialisation makes the JVM verify the transformed bytes, so bad
            // bytecode throws here.
            Class.forName(name, true, Launch.classLoader); // проходит верификацию
        }
        // A class outside the list must come back byte-for-byte equal.
        assertArrayEquals(bytes("net.minecraft.client.gui.GuiButton"), transformed("net.minecraft.client.gui.GuiButton"));

        Minecraft mc = new Minecraft(Game.dir(), 854, 480);
        mc.field_71456_v = new GuiIngame(mc);
        Loader.instance().loadMods(mc.field_71412_D);
        assertTrue(Loader.instance().getActiveModList().get(0) instanceof CoreModContainer);
        // post returns true when the event was cancelled: opening GuiSelectWorld is cancelled and
        // GuiMainMenu is not.
        assertTrue(MinecraftForge.EVENT_BUS.post(new GuiOpenEvent(new GuiSelectWorld(null))));
        assertFalse(MinecraftForge.EVENT_BUS.post(new GuiOpenEvent(new GuiMainMenu())));
    }

    /** Байты класса после трансформера, зарегистрированного хостом. */
    static byte[] transformed(String name) throws Exception {
        Field field = Launch.classLoader.getClass().getDeclaredField("transformers");
        field.setAccessible(true);
        // Calls the single registered transformer directly on the raw bytes, passing the class
        // name as both name arguments.
        return ((List<IClassTransformer>) field.get(Launch.classLoader)).get(0).transform(name, name, bytes(name));
    }

    private static byte[] bytes(String name) throws Exception {
        // The bytes are read as a plain resource, so they are the class file before any
        // transformer runs.
        try (InputStream in = Launch.classLoader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
