// Заглушка хоста: Minecraft 1.6.4 — менеджер ресурсов.
package net.minecraft.client.resources;

import java.io.IOException;

import net.minecraft.util.ResourceLocation;

/**
 * Lacks Minecraft's domain-set and all-resources lookups.
 */
public interface ResourceManager {

    Resource func_110536_a(ResourceLocation location) throws IOException;
}
