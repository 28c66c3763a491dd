// Заглушка хоста: Minecraft 1.6.4 — ресурс и его .mcmeta.
package net.minecraft.client.resources;

import java.io.InputStream;

import net.minecraft.client.resources.data.MetadataSection;

public interface Resource {

    InputStream func_110527_b();

    boolean func_110528_c();

    MetadataSection func_110526_a(String section);
}
