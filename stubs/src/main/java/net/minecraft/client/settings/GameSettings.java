// Заглушка хоста: Minecraft 1.6.4 — настройки игры.
package net.minecraft.client.settings;

public class GameSettings {

    /** hideServerAddress: F1 в списке серверов. */
    public boolean field_80005_w;
}
