// Заглушка хоста: Minecraft 1.6.4 — менеджер ресурсов над списком паков (поздний пак перекрывает ранние).
package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.ResourceLocation;

public class SimpleReloadableResourceManager implements ReloadableResourceManager {

    private final List<ResourcePack> packs = new ArrayList<ResourcePack>();
    private final List field_110546_b = new ArrayList();

    public List<ResourcePack> getPacks() {
        return packs;
    }

    @Override
    public Resource func_110536_a(ResourceLocation location) throws IOException {
        ResourceLocation mcmeta = new ResourceLocation(location.func_110624_b(), location.func_110623_a() + ".mcmeta");
        // The .mcmeta is read only from the pack that holds the resource, while the game can take
        // it from a later pack in the list even when that pack lacks the resource.
        for (int i = packs.size() - 1; i >= 0; i--) {
            ResourcePack pack = packs.get(i);
            if (pack.func_110589_b(location)) {
                return new SimpleResource(pack.func_110590_a(location),
                        pack.func_110589_b(mcmeta) ? pack.func_110590_a(mcmeta) : null);
            }
        }
        throw new FileNotFoundException(location.toString());
    }

    @Override
    public void func_110541_a(List packList) {
        packs.clear();
        packs.addAll(packList);
        func_110544_b();
    }

    @Override
    public void func_110542_a(ResourceManagerReloadListener listener) {
        field_110546_b.add(listener);
        listener.func_110549_a(this);
    }

    public void func_110544_b() {
        for (Object listener : field_110546_b) {
            ((ResourceManagerReloadListener) listener).func_110549_a(this);
        }
    }
}
