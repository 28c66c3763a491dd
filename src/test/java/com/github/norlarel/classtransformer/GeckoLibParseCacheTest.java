/*
 * Puts one geo model and one animation in a folder pack under domain mod and starts the game. It
 * keeps the parsed objects GeckoLibCache holds. Reloads are then checked by identity: unchanged
 * files keep their objects, and a rewritten model gets a new parse while the animation stays. A
 * reload begun after a tick must fill GeckoLibParseCache's private prekeys with "geo|" and "anim|"
 * keys. Last, GeckoLibParseCache.model is called on a plain Object to check its error message.
 */
package com.github.norlarel.classtransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ResourceLocation;

import org.junit.Test;
import org.junit.runner.RunWith;

import software.bernie.geckolib3.resource.GeckoLibCache;

/** Модели и анимации GeckoLib берутся из кэша по содержимому файла. */
@RunWith(GameRunner.class)
public class GeckoLibParseCacheTest {

    private static final ResourceLocation GEO = new ResourceLocation("mod", "geo/a.geo.json");
    private static final ResourceLocation ANIM = new ResourceLocation("mod", "animations/a.animation.json");

    @Test
    public void unchangedFilesKeepTheirParsedObjectsAndPrewarmedKeysServeTheAsyncReload() throws Exception {
        File dir = Game.dir();
        File assets = new File(dir, "resourcepacks/folder/assets/mod");
        write(new File(assets, "geo/a.geo.json"), "{\"bones\": 1}");
        write(new File(assets, "animations/a.animation.json"), "{\"animations\": {}}");
        Minecraft mc = Game.start(dir);
        GeckoLibCache cache = GeckoLibCache.getInstance();
        // Kept to compare by identity after the reloads.
        Object model = cache.getGeoModels().get(GEO);
        Object animation = cache.getAnimations().get(ANIM);
        assertEquals(1, cache.getGeoModels().get(GEO).get("bones").getAsInt());

        // File contents are unchanged, so this reload must hand back the very same objects.
        mc.func_110436_a();
        assertSame(model, cache.getGeoModels().get(GEO));
        assertSame(animation, cache.getAnimations().get(ANIM));

        write(new File(assets, "geo/a.geo.json"), "{\"bones\": 2}");
        mc.func_110436_a();
        // Only the model file changed: bones is now 2 and the animation object is untouched.
        assertEquals(2, cache.getGeoModels().get(GEO).get("bones").getAsInt());
        assertSame(animation, cache.getAnimations().get(ANIM));
        // Fresh reference to the reparsed model for the identity checks after the next reload.
        model = cache.getGeoModels().get(GEO);

        // Unlike the two reloads above, this one follows a tick, and its progress is then ticked
        // to the end below.
        mc.func_71407_l();
        mc.func_110436_a();
        Field field = GeckoLibParseCache.class.getDeclaredField("prekeys");
        field.setAccessible(true);
        Map<?, ?> prekeys = (Map<?, ?>) field.get(null);
        // Waits up to about 1 s in 5 ms steps for both keys to appear while the reload runs.
        for (int i = 0; i < 200 && prekeys.size() < 2; i++) {
            Thread.sleep(5);
        }
        assertTrue(prekeys.containsKey("geo|" + GEO) && prekeys.containsKey("anim|" + ANIM));
        for (int i = 0; i < 400 && AsyncResourceReload.inProgress(); i++) {
            mc.func_71407_l();
            Thread.sleep(5);
        }
        assertSame(model, cache.getGeoModels().get(GEO));
        assertSame(animation, cache.getAnimations().get(ANIM));

        try {
            // Passing a plain Object as the first argument must end in a RuntimeException whose
            // message names loadModel.
            GeckoLibParseCache.model(new Object(), mc.func_110442_L(), new ResourceLocation("mod", "geo/other.json"), "loadModel");
            fail();
        } catch (RuntimeException e) {
            assertEquals("geckolib: не удалось вызвать loadModel", e.getMessage());
        }
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
