// Заглушка хоста: Minecraft 1.6.4 — текстура с GL-именем, выделяемым при первом запросе.
package net.minecraft.client.renderer.texture;

import org.lwjgl.opengl.GL11;

public abstract class AbstractTexture implements TextureObject {

    protected int field_110553_a = -1;

    @Override
    public int func_110552_b() {
        if (field_110553_a == -1) {
            field_110553_a = GL11.glGenTextures();
        }
        return field_110553_a;
    }
}
