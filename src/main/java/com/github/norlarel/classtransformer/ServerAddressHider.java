package com.github.norlarel.classtransformer;

import net.minecraft.client.Minecraft;

/**
 * Держит включённым hideServerAddress: адреса серверов в списке не показываются,
 * даже если игрок переключил это по F1.
 */
public final class ServerAddressHider {

    private ServerAddressHider() {
    }

    public static void apply() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && mc.field_71474_y != null) {
            mc.field_71474_y.field_80005_w = true;
        }
    }
}
