// Заглушка хоста: Minecraft 1.6.4 — раздел "texture" из .mcmeta.
package net.minecraft.client.resources.data;

public class TextureMetadataSection implements MetadataSection {

    private final boolean textureBlur;
    private final boolean textureClamp;

    public TextureMetadataSection(boolean blur, boolean clamp) {
        textureBlur = blur;
        textureClamp = clamp;
    }

    public boolean func_110479_a() {
        return textureBlur;
    }

    public boolean func_110480_b() {
        return textureClamp;
    }
}
