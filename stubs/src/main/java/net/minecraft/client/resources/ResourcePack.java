// Заглушка хоста: Minecraft 1.6.4 — пак ресурсов.
package net.minecraft.client.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/**
 * Lacks Minecraft's pack metadata, image and name methods.
 */
public interface ResourcePack {

    InputStream func_110590_a(ResourceLocation location) throws IOException;

    boolean func_110589_b(ResourceLocation location);

    Set func_110587_b();
}
