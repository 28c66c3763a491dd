/*
 * Helpers for the tests: a fresh temp game folder, a client started in it, a solid-colour PNG
 * writer and a read-back of a GL texture's level 0. They keep no state. texture leaves the given
 * texture bound, and AsyncTexturesTest relies on that for follow-up parameter queries.
 */
package com.github.norlarel.classtransformer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.IntBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Общее для тестов: папка игры, png, пиксели GL-текстуры. */
final class Game {

    private Game() {
    }

    static File dir() throws Exception {
        File dir = Files.createTempDirectory("game").toFile();
        // resourcepacks exists from the start so tests can write packs under it before starting
        // the game.
        new File(dir, "resourcepacks").mkdirs();
        return dir;
    }

    /** startGame в папке dir: до главного меню. */
    static Minecraft start(File dir) throws Exception {
        Minecraft mc = new Minecraft(dir, 854, 480);
        mc.func_71384_a();
        return mc;
    }

    /** png w×h одного цвета ARGB. */
    static File png(File file, int w, int h, int argb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        // Creates missing parent folders so callers can pass deep pack paths.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Пиксели ARGB GL-текстуры id, построчно; [0] — ширина, [1] — высота. */
    static int[][] texture(int id) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int h = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        IntBuffer buffer = BufferUtils.createIntBuffer(w * h);
        // BGRA with 8_8_8_8_REV packs each pixel into one int as 0xAARRGGBB, the layout
        // BufferedImage.getRGB uses, so tests compare colours directly.
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, buffer);
        int[] pixels = new int[w * h];
        buffer.get(pixels);
        return new int[][]{{w, h}, pixels};
    }
}
