/*
 * Captures the current framebuffer into a PNG in the "screenshots" folder under the given game
 * data directory. Only the pixel read runs on the calling thread, which must hold the GL context.
 * Flipping rows, building the image and writing the file run on a daemon thread, so the returned
 * chat message only says saving has begun. When no name is given, a timestamped file is created on
 * disk before the writer starts, so two captures within one second get distinct names.
 */
package com.github.norlarel.classtransformer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Сохраняет скриншот в фоне: синхронно только чтение пикселей из буфера кадра
 * (glReadPixels), дальше переворот/PNG/запись — в отдельном демоне-потоке.
 */
public final class ScreenshotAsyncSave {

    /**
     * Shared and not thread-safe; it is used only from uniqueScreenshotFile on the caller's
     * thread.
     */
    private static final DateFormat FILENAME_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");

    private ScreenshotAsyncSave() {
    }

    /**
     * @param mcDataDir данные игры (туда кладётся папка screenshots)
     * @param explicitName имя файла или null — имя по времени
     * @return сообщение для чата
     */
    public static String save(File mcDataDir, String explicitName, int width, int height) {
        try {
            File screenshotsDir = new File(mcDataDir, "screenshots");
            // The result is ignored; if the folder cannot be made, file creation throws later and
            // the outer catch reports it.
            screenshotsDir.mkdir();

            // One int per pixel, e.g. 1920x1080 gives 2,073,600 entries.
            int px = width * height;
            IntBuffer buffer = BufferUtils.createIntBuffer(px);
            int[] pixels = new int[px];

            // Alignment 1 packs rows with no padding, so index y*width+x maps straight to a pixel.
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            buffer.clear();
            // BGRA with UNSIGNED_INT_8_8_8_8_REV packs each pixel as 0xAARRGGBB, which
            // TYPE_INT_RGB reads with alpha ignored; rows arrive bottom-up from the GL origin,
            // hence the later flip.
            GL11.glReadPixels(0, 0, width, height, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, buffer);
            // Copying into a heap array lets the writer thread work without touching the direct
            // buffer.
            buffer.get(pixels);

            final File targetFile = explicitName == null
                    ? uniqueScreenshotFile(screenshotsDir)
                    : new File(screenshotsDir, explicitName);

            Thread writer = new Thread("Screenshot Writer") {
                @Override
                public void run() {
                    try {
                        flipVertical(pixels, width, height);
                        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                        image.setRGB(0, 0, width, height, pixels, 0, width);
                        ImageIO.write(image, "png", targetFile);
                    } catch (Exception e) {
                        // Writer failures are only printed, since the chat message has already
                        // been returned.
                        e.printStackTrace();
                    }
                }
            };
            // A daemon thread does not keep the JVM alive, so a write still running at exit can be
            // lost.
            writer.setDaemon(true);
            writer.start();

            return "Saving screenshot as " + targetFile.getName() + "...";
        } catch (Exception e) {
            e.printStackTrace();
            // The error text goes back as the chat message.
            return "Failed to save: " + e;
        }
    }

    /**
     * Tries base.png, then base_2.png, base_3.png and so on until one can be created.
     */
    private static File uniqueScreenshotFile(File dir) throws IOException {
        String base = FILENAME_FORMAT.format(new Date());
        int suffix = 1;
        while (true) {
            File file = new File(dir, base + (suffix == 1 ? "" : "_" + suffix) + ".png");
            // имя занимаем сразу: файл допишет фон, а следующий скриншот той же секунды получит _2
            if (file.createNewFile()) {
                return file;
            }
            ++suffix;
        }
    }

    /**
     * Swaps row i with row height-1-i using one scratch row; for height 5 it swaps 0 with 4 and 1
     * with 3, and the middle row 2 stays put.
     */
    private static void flipVertical(int[] pixels, int width, int height) {
        int[] row = new int[width];
        int halfHeight = height / 2;
        for (int i = 0; i < halfHeight; ++i) {
            System.arraycopy(pixels, i * width, row, 0, width);
            System.arraycopy(pixels, (height - 1 - i) * width, pixels, i * width, width);
            System.arraycopy(row, 0, pixels, (height - 1 - i) * width, width);
        }
    }
}
