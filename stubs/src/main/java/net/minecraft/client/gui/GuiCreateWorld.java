// Заглушка хоста: Minecraft 1.6.4 — экран одиночной игры.
package net.minecraft.client.gui;

public class GuiCreateWorld extends GuiScreen {

    private final GuiScreen parentScreen;

    public GuiCreateWorld(GuiScreen parent) {
        parentScreen = parent;
    }
}
