// Заглушка хоста: Minecraft 1.6.4 — пак из файла или папки; ресурсы — assets/<домен>/<путь>.
package net.minecraft.client.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.minecraft.util.ResourceLocation;

public abstract class AbstractResourcePack implements ResourcePack {

    public final File field_110597_b;

    public AbstractResourcePack(File file) {
        field_110597_b = file;
    }

    private static String locationToName(ResourceLocation location) {
        return String.format("%s/%s/%s", "assets", location.func_110624_b(), location.func_110623_a());
    }

    @Override
    public InputStream func_110590_a(ResourceLocation location) throws IOException {
        return func_110591_a(locationToName(location));
    }

    @Override
    public boolean func_110589_b(ResourceLocation location) {
        return func_110593_b(locationToName(location));
    }

    protected abstract InputStream func_110591_a(String name) throws IOException;

    protected abstract boolean func_110593_b(String name);

    /** Имена файлов пака ("assets/..."), лежащих под папкой prefix. */
    public abstract List<String> listNames(String prefix);
}
