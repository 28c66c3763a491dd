// Заглушка хоста: Minecraft 1.6.4 — кнопка.
package net.minecraft.client.gui;

public class GuiButton {

    public int field_73747_a;
    public int field_73742_g;
    public int field_73746_c;
    public int field_73743_d;
    public String field_73744_e;
    public int field_73741_f;

    public GuiButton(int id, int x, int y, int width, int height, String text) {
        field_73741_f = id;
        field_73746_c = x;
        field_73743_d = y;
        field_73747_a = width;
        field_73742_g = height;
        field_73744_e = text;
    }
}
