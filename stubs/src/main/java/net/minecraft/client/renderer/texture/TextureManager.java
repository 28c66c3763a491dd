// Заглушка хоста: Minecraft 1.6.4 — реестр текстур; при перезагрузке ресурсов грузит их заново.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.ResourceManager;
import net.minecraft.client.resources.ResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

public class TextureManager implements ResourceManagerReloadListener {

    private final Map field_110585_a = new HashMap();
    private final ResourceManager field_110582_d;

    public TextureManager(ResourceManager manager) {
        field_110582_d = manager;
    }

    public void func_110577_a(ResourceLocation location) {
        TextureObject texture = (TextureObject) field_110585_a.get(location);
        if (texture == null) {
            texture = new SimpleTexture(location);
            func_110579_a(location, texture);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.func_110552_b());
    }

    public boolean func_110579_a(ResourceLocation location, TextureObject texture) {
        boolean loaded = true;
        try {
            texture.func_110551_a(field_110582_d);
        } catch (IOException e) {
            Minecraft.func_71410_x().func_98033_al().func_98235_b("Failed to load texture: " + location, e);
            texture = TextureUtil.field_111001_a;
            loaded = false;
        }
        field_110585_a.put(location, texture);
        return loaded;
    }

    public TextureObject func_110581_b(ResourceLocation location) {
        return (TextureObject) field_110585_a.get(location);
    }

    @Override
    public void func_110549_a(ResourceManager manager) {
        for (Object entry : field_110585_a.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            func_110579_a((ResourceLocation) e.getKey(), (TextureObject) e.getValue());
        }
    }
}
