// Заглушка хоста: Minecraft 1.6.4 — имя ресурса "домен:путь".
package net.minecraft.util;

public class ResourceLocation {

    private final String resourceDomain;
    private final String resourcePath;

    public ResourceLocation(String domain, String path) {
        resourceDomain = domain;
        resourcePath = path;
    }

    public ResourceLocation(String name) {
        int colon = name.indexOf(':');
        // The domain keeps its case here, unlike Minecraft, which lowercases it.
        resourceDomain = colon < 0 ? "minecraft" : name.substring(0, colon);
        resourcePath = name.substring(colon + 1);
    }

    public String func_110623_a() {
        return resourcePath;
    }

    public String func_110624_b() {
        return resourceDomain;
    }

    @Override
    public String toString() {
        return resourceDomain + ":" + resourcePath;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
