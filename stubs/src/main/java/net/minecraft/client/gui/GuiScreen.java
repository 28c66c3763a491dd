// Заглушка хоста: Minecraft 1.6.4 — экран с кнопками.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class GuiScreen {

    protected Minecraft field_73882_e;
    public int field_73880_f;
    public int field_73881_g;
    public List field_73887_h = new ArrayList();

    public void func_73872_a(Minecraft mc, int width, int height) {
        field_73882_e = mc;
        field_73880_f = width;
        field_73881_g = height;
        field_73887_h.clear();
        func_73866_w_();
    }

    public void func_73866_w_() {
    }
}
