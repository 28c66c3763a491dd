/*
 * Builds a zip pack whose entries each hold {}. They mix geo files, a nested geo file, a text
 * file, an animation, a json outside geo and animations, and domains named Upper and other. After
 * startup, GeckoLibCache must list exactly three models and one animation. A reload must keep the
 * same object in GeckoLibScanCache's ZIP_INDEX_CACHE under the zip's path.
 */
package com.github.norlarel.classtransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ResourceLocation;

import org.junit.Test;
import org.junit.runner.RunWith;

import software.bernie.geckolib3.resource.GeckoLibCache;

/** Ресурсы GeckoLib в zip-паке ищутся по кэшированному индексу архива. */
@RunWith(GameRunner.class)
public class GeckoLibScanCacheTest {

    @Test
    public void zipScanYieldsOnlyAskedCategoryOfPackDomainsAndReusesIndex() throws Exception {
        File dir = Game.dir();
        File zip = new File(dir, "resourcepacks/pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"assets/mod/geo/a.geo.json", "assets/mod/geo/sub/b.geo.json",
                "assets/mod/geo/readme.txt", "assets/mod/animations/a.animation.json",
                "assets/mod/textures/a.json", "assets/Upper/geo/c.geo.json", "assets/other/geo/d.geo.json"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write("{}".getBytes("UTF-8"));
            }
        }
        Minecraft mc = Game.start(dir);
        GeckoLibCache cache = GeckoLibCache.getInstance();
        // The nested sub/b.geo.json and the other domain count; readme.txt, textures/a.json and
        // the Upper domain do not.
        assertEquals(new HashSet<ResourceLocation>(java.util.Arrays.asList(new ResourceLocation("mod", "geo/a.geo.json"),
                new ResourceLocation("mod", "geo/sub/b.geo.json"), new ResourceLocation("other", "geo/d.geo.json"))),
                cache.getGeoModels().keySet());
        assertEquals(java.util.Collections.singleton(new ResourceLocation("mod", "animations/a.animation.json")),
                cache.getAnimations().keySet());

        Field field = GeckoLibScanCache.class.getDeclaredField("ZIP_INDEX_CACHE");
        field.setAccessible(true);
        Map<?, ?> indexes = (Map<?, ?>) field.get(null);
        // The index object stored under the zip's path string, kept to compare by identity after
        // the reload.
        Object index = indexes.get(zip.getPath());
        mc.func_110436_a();
        assertSame(index, indexes.get(zip.getPath()));
        // The reused index still yields the same three models.
        assertEquals(3, cache.getGeoModels().size());
    }
}
