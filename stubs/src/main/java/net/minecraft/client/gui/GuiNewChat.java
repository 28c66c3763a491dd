// Заглушка хоста: Minecraft 1.6.4 — чат.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class GuiNewChat {

    private final Minecraft field_73773_a;
    public final List<String> field_96134_d = new ArrayList<String>();

    public GuiNewChat(Minecraft mc) {
        field_73773_a = mc;
    }

    public void func_73765_a(String message) {
        field_73773_a.func_98033_al().func_98233_a("[CHAT] " + message);
        field_96134_d.add(message);
    }
}
