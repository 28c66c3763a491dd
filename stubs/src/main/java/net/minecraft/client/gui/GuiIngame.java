// Заглушка хоста: Minecraft 1.6.4 — игровой HUD (здесь только чат).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class GuiIngame {

    private final GuiNewChat field_73840_e;

    public GuiIngame(Minecraft mc) {
        field_73840_e = new GuiNewChat(mc);
    }

    public GuiNewChat func_73827_b() {
        return field_73840_e;
    }
}
