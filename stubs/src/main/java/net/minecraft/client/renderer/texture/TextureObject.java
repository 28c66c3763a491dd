// Заглушка хоста: Minecraft 1.6.4 — GL-текстура, загружаемая из ресурсов.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.client.resources.ResourceManager;

public interface TextureObject {

    void func_110551_a(ResourceManager manager) throws IOException;

    int func_110552_b();
}
