// Заглушка хоста: Minecraft 1.6.4 — скриншоты; тело func_74292_a coremod заменяет целиком.
package net.minecraft.util;

import java.io.File;

public class ScreenShotHelper {

    public static String func_74291_a(File dir, int width, int height) {
        return func_74292_a(dir, null, width, height);
    }

    public static String func_74292_a(File dir, String name, int width, int height) {
        return "Failed to save: в заглушке скриншоты сохраняет только coremod";
    }
}
