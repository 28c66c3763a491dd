// Заглушка хоста: Minecraft 1.6.4 — экран одиночной игры.
package net.minecraft.client.gui;

public class GuiSelectWorld extends GuiScreen {

    private final GuiScreen parentScreen;

    public GuiSelectWorld(GuiScreen parent) {
        parentScreen = parent;
    }
}
