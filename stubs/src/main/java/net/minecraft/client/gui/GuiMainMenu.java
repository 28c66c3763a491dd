// Заглушка хоста: Minecraft 1.6.4 + Forge — главное меню.
package net.minecraft.client.gui;

public class GuiMainMenu extends GuiScreen {

    @Override
    public void func_73866_w_() {
        int x = field_73880_f / 2;
        int y = field_73881_g / 4 + 48;
        field_73887_h.add(new GuiButton(1, x - 100, y, 200, 20, "Singleplayer"));
        field_73887_h.add(new GuiButton(2, x - 100, y + 24, 200, 20, "Multiplayer"));
        field_73887_h.add(new GuiButton(14, x + 2, y + 48, 98, 20, "Minecraft Realms"));
        field_73887_h.add(new GuiButton(0, x - 100, y + 84, 98, 20, "Options..."));
        field_73887_h.add(new GuiButton(4, x + 2, y + 84, 98, 20, "Quit Game"));
        field_73887_h.add(new GuiButton(5, x - 124, y + 84, 20, 20, "Language"));
        field_73887_h.add(new GuiButton(6, x - 100, y + 48, 98, 20, "Mods"));
    }
}
