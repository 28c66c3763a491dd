// Заглушка хоста: Minecraft 1.6.4 — рендер мира (мира в заглушке нет, чанков тоже).
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

public class RenderGlobal {

    protected final Minecraft field_72777_q;

    public RenderGlobal(Minecraft mc) {
        field_72777_q = mc;
    }

    /** Перестройка чанков мира. */
    public void func_72712_a() {
    }
}
