// Заглушка хоста: Minecraft 1.6.4 — встроенный пак игры: ресурсы с класспаса, /assets/minecraft/...
package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

public class DefaultResourcePack implements ResourcePack {

    private static String path(ResourceLocation location) {
        return "/assets/" + location.func_110624_b() + "/" + location.func_110623_a();
    }

    @Override
    public InputStream func_110590_a(ResourceLocation location) throws IOException {
        // Only the classpath is searched, while Minecraft's default pack also falls back to asset
        // files kept on disk.
        InputStream in = DefaultResourcePack.class.getResourceAsStream(path(location));
        if (in == null) {
            throw new FileNotFoundException(location.toString());
        }
        return in;
    }

    @Override
    public boolean func_110589_b(ResourceLocation location) {
        return DefaultResourcePack.class.getResource(path(location)) != null;
    }

    @Override
    public Set func_110587_b() {
        return Collections.singleton("minecraft");
    }
}
