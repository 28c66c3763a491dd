/*
 * Cancels every opening of the world selection or world creation screen and posts a red chat
 * notice instead; before that check, each GUI open also calls ServerAddressHider.apply.
 */
package com.github.norlarel.classtransformer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiCreateWorld;
import net.minecraft.client.gui.GuiSelectWorld;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.event.ForgeSubscribe;

/**
 * Блокирует одиночную игру на клиенте.
 */
public class SingleplayerLock {

    @ForgeSubscribe
    public void onGuiOpen(GuiOpenEvent event) {
        ServerAddressHider.apply();
        if (event.gui instanceof GuiSelectWorld || event.gui instanceof GuiCreateWorld) {
            event.setCanceled(true);
            Minecraft.func_71410_x().field_71456_v.func_73827_b()
                    .func_73765_a("§cОдиночная игра отключена на этом клиенте.");
        }
    }
}
