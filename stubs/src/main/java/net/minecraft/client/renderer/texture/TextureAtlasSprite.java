// Заглушка хоста: Minecraft 1.6.4 + Forge + OptiFine — спрайт атласа (анимаций заглушка не знает).
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.resources.ResourceManager;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

public class TextureAtlasSprite {

    private final String field_110984_i;
    protected List field_110976_a = new ArrayList();
    protected int field_110975_c;
    protected int field_110974_d;
    protected int field_130223_c;
    protected int field_130224_d;

    // OptiFine
    public int sheetWidth;
    public int sheetHeight;
    private boolean mipmapActive;
    private int glOwnTexture = -1;

    protected TextureAtlasSprite(String name) {
        field_110984_i = name;
    }

    public String func_94215_i() {
        return field_110984_i;
    }

    public int func_130010_a() {
        return field_110975_c;
    }

    public int func_110967_i() {
        return field_110974_d;
    }

    public int func_94211_a() {
        return field_130223_c;
    }

    public int func_94216_b() {
        return field_130224_d;
    }

    /**
     * Only the origin is stored. Sheet size and rotation are ignored, so no texture coordinates
     * are computed, unlike the real sprite.
     */
    public void func_110971_a(int sheetWidth, int sheetHeight, int originX, int originY, boolean rotated) {
        field_110975_c = originX;
        field_110974_d = originY;
    }

    public void func_94217_a(TextureAtlasSprite other) {
        field_110975_c = other.field_110975_c;
        field_110974_d = other.field_110974_d;
        field_130223_c = other.field_130223_c;
        field_130224_d = other.field_130224_d;
    }

    /** Кадр ARGB w×h — единственный кадр спрайта. */
    void setFrame(int[] argb, int width, int height) {
        field_130223_c = width;
        field_130224_d = height;
        field_110976_a = new ArrayList();
        field_110976_a.add(argb);
    }

    /** Forge: чтение png спрайта. */
    public void load(ResourceManager manager, ResourceLocation location) throws IOException {
        try (InputStream in = manager.func_110536_a(location).func_110527_b()) {
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new IOException("Не картинка: " + location);
            }
            int w = image.getWidth();
            int h = image.getHeight();
            setFrame(image.getRGB(0, 0, w, h, null, 0, w), w, h);
        }
    }

    public boolean func_130098_m() {
        // Always false here, so no sprite counts as animated; the real sprite reports whether
        // animation metadata was loaded.
        return false;
    }

    public void func_130103_l() {
        field_110976_a = new ArrayList();
    }

    // OptiFine

    public void setMipmapActive(boolean active) {
        mipmapActive = active;
    }

    /** Заливает кадр в привязанный атлас на место спрайта. */
    public void uploadFrameTexture() {
        TextureUtil.func_110998_a((int[]) field_110976_a.get(0), field_130223_c, field_130224_d,
                field_110975_c, field_110974_d, false, false);
    }

    public void deleteOwnTexture() {
        if (glOwnTexture >= 0) {
            GL11.glDeleteTextures(glOwnTexture);
            glOwnTexture = -1;
        }
    }

    public void bindUploadOwnTexture() {
        if (glOwnTexture < 0) {
            glOwnTexture = GL11.glGenTextures();
        }
        TextureUtil.func_110991_a(glOwnTexture, field_130223_c, field_130224_d);
        TextureUtil.func_110998_a((int[]) field_110976_a.get(0), field_130223_c, field_130224_d, 0, 0, false, false);
    }
}
