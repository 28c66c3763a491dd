// Заглушка хоста: Forge 1.6.4 — хуки сшивки атласа (в заглушке событий TextureStitchEvent нет).
package net.minecraftforge.client;

import net.minecraft.client.renderer.texture.TextureMap;

public class ForgeHooksClient {

    public static void onTextureStitchedPre(TextureMap map) {
    }

    public static void onTextureStitchedPost(TextureMap map) {
    }
}
