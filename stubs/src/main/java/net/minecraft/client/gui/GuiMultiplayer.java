// Заглушка хоста: Minecraft 1.6.4 — список серверов; F1 прячет/показывает адреса.
package net.minecraft.client.gui;

public class GuiMultiplayer extends GuiScreen {

    private final GuiScreen parentScreen;

    public GuiMultiplayer(GuiScreen parent) {
        parentScreen = parent;
    }

    @Override
    public void func_73866_w_() {
        int x = field_73880_f / 2;
        int y = field_73881_g;
        field_73887_h.add(new GuiButton(7, x - 154, y - 28, 70, 20, "Edit"));
        field_73887_h.add(new GuiButton(2, x - 74, y - 28, 70, 20, "Delete"));
        field_73887_h.add(new GuiButton(1, x - 154, y - 52, 100, 20, "Join Server"));
        field_73887_h.add(new GuiButton(4, x - 50, y - 52, 100, 20, "Direct Connect"));
        field_73887_h.add(new GuiButton(3, x + 54, y - 52, 100, 20, "Add server"));
        field_73887_h.add(new GuiButton(8, x + 4, y - 28, 70, 20, "Refresh"));
        field_73887_h.add(new GuiButton(0, x + 80, y - 28, 75, 20, "Cancel"));
    }

    /** Клавиша: F1 (код 59) переключает hideServerAddress. */
    public void func_73869_a(char c, int key) {
        if (key == 59) {
            // Only the flag flips here; the real screen also saves the options after the toggle.
            field_73882_e.field_71474_y.field_80005_w = !field_73882_e.field_71474_y.field_80005_w;
        }
    }
}
