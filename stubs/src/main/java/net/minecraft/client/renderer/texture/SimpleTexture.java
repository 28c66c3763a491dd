// Заглушка хоста: Minecraft 1.6.4 — текстура из одного png (blur/clamp из .mcmeta).
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.resources.Resource;
import net.minecraft.client.resources.ResourceManager;
import net.minecraft.client.resources.data.TextureMetadataSection;
import net.minecraft.util.ResourceLocation;

public class SimpleTexture extends AbstractTexture {

    protected final ResourceLocation field_110568_b;

    public SimpleTexture(ResourceLocation location) {
        field_110568_b = location;
    }

    @Override
    public void func_110551_a(ResourceManager manager) throws IOException {
        Resource resource = manager.func_110536_a(field_110568_b);
        try (InputStream in = resource.func_110527_b()) {
            BufferedImage image = ImageIO.read(in);
            boolean blur = false;
            boolean clamp = false;
            if (resource.func_110528_c()) {
                TextureMetadataSection meta = (TextureMetadataSection) resource.func_110526_a("texture");
                if (meta != null) {
                    blur = meta.func_110479_a();
                    clamp = meta.func_110480_b();
                }
            }
            if (image == null) {
                throw new IOException("Не картинка: " + field_110568_b);
            }
            TextureUtil.func_110989_a(func_110552_b(), image, blur, clamp);
        }
    }
}
