// Заглушка хоста: Minecraft 1.6.4 — перезагружаемый менеджер ресурсов.
package net.minecraft.client.resources;

import java.util.List;

public interface ReloadableResourceManager extends ResourceManager {

    void func_110541_a(List packs);

    void func_110542_a(ResourceManagerReloadListener listener);
}
