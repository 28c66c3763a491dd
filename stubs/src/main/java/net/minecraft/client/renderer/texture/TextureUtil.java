// Заглушка хоста: Minecraft 1.6.4 — GL-вызовы заливки текстур (пиксели ARGB).
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.nio.IntBuffer;

import net.minecraft.client.resources.ResourceManager;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class TextureUtil {

    /** Текстура вместо незагрузившихся (пустая). */
    public static final AbstractTexture field_111001_a = new AbstractTexture() {
        // Loading does nothing, so this texture never gets pixels, unlike the game, where it is a
        // 16×16 dynamic texture filled with the missing-texture pattern.
        @Override
        public void func_110551_a(ResourceManager manager) {
        }
    };

    /** Выделяет текстуру w×h и оставляет её привязанной. */
    public static void func_110991_a(int id, int width, int height) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL12.GL_BGRA,
                GL12.GL_UNSIGNED_INT_8_8_8_8_REV, (IntBuffer) null);
    }

    /** Заливает пиксели в привязанную текстуру с (x, y). */
    public static void func_110998_a(int[] data, int width, int height, int x, int y, boolean blur, boolean clamp) {
        int filter = blur ? GL11.GL_LINEAR : GL11.GL_NEAREST;
        int wrap = clamp ? GL11.GL_CLAMP : GL11.GL_REPEAT;
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, wrap);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, wrap);
        IntBuffer buffer = BufferUtils.createIntBuffer(width * height);
        buffer.put(data, 0, width * height).flip();
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, x, y, width, height, GL12.GL_BGRA,
                GL12.GL_UNSIGNED_INT_8_8_8_8_REV, buffer);
    }

    public static void func_110989_a(int id, BufferedImage image, boolean blur, boolean clamp) {
        int width = image.getWidth();
        int height = image.getHeight();
        func_110991_a(id, width, height);
        func_110998_a(image.getRGB(0, 0, width, height, null, 0, width), width, height, 0, 0, blur, clamp);
    }
}
