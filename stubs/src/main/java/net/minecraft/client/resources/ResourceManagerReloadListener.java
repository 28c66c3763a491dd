// Заглушка хоста: Minecraft 1.6.4 — слушатель перезагрузки ресурсов.
package net.minecraft.client.resources;

public interface ResourceManagerReloadListener {

    void func_110549_a(ResourceManager manager);
}
