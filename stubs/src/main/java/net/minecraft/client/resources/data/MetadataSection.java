// Заглушка хоста: Minecraft 1.6.4 — раздел .mcmeta.
package net.minecraft.client.resources.data;

public interface MetadataSection {
}
