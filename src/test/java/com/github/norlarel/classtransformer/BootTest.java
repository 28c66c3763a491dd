/*
 * Boots the game once in @BeforeClass with a FINE-level handler on the ForgeModLoader logger. The
 * handler keeps every message and summarises the current framebuffer on each "Sent event" line. It
 * then sleeps so the splash can draw its next frame. The three tests read this shared LOG and
 * FRAMES state: splash frames per phase, the width of 'A' before and after a reload, and the
 * transformer timing lines. The font test is the only one that rewrites the pack and reloads.
 */
package com.github.norlarel.classtransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/** Экран загрузки, перезагрузка шрифта, замер трансформеров — за один запуск игры. */
@RunWith(GameRunner.class)
public class BootTest {

    /**
     * Every ForgeModLoader message in arrival order, filled during boot.
     */
    private static final List<String> LOG = new ArrayList<String>();
    /** На каждое событие фазы FML: {фаза, прогресс сплеша, ширина оранжевой заливки, фон, трек, строка текста}. */
    private static final List<Object[]> FRAMES = new ArrayList<Object[]>();
    private static File dir;
    private static Minecraft mc;

    @BeforeClass
    public static void boot() throws Exception {
        dir = Game.dir();
        // The pack font is written with columns 0..3 of 'A' lit before the game starts, so the
        // first width check sees it.
        glyph(3);
        Logger fml = Logger.getLogger("ForgeModLoader");
        fml.setLevel(Level.FINE);
        fml.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(record.getMessage());
                if (record.getMessage().startsWith("Sent event")) {
                    // The third space-separated token is stored as the phase name that
                    // splashShowsPhaseProgressUntilMainMenu compares against.
                    FRAMES.add(frame(record.getMessage().split(" ")[2]));
                    try {
                        Thread.sleep(60); // следующий кадр сплеш рисует не чаще раза в 50 ms
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        mc = Game.start(dir);
    }

    /** ascii.png пака: у 'A' закрашены столбцы 0..lastColumn. */
    private static void glyph(int lastColumn) throws Exception {
        BufferedImage font = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x <= lastColumn; x++) {
            // 'A' is 65, so its 8-pixel cell is column 65%16=1 and row 65/16=4: x starts at 8 and
            // the lit row is y=4*8+3=35.
            font.setRGB('A' % 16 * 8 + x, 'A' / 16 * 8 + 3, 0xFFFFFFFF);
        }
        File file = new File(dir, "resourcepacks/font/assets/minecraft/textures/font/ascii.png");
        file.getParentFile().mkdirs();
        ImageIO.write(font, "png", file);
    }

    /** Полоса окна 854×480 (масштаб 2): x 227..626, y 416..421 сверху; текст над ней. */
    private static Object[] frame(String phase) {
        // Four bytes per pixel for the whole 854x480 window.
        ByteBuffer rgb = BufferUtils.createByteBuffer(854 * 480 * 4);
        GL11.glReadPixels(0, 0, 854, 480, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgb);
        int fill = 0;
        // Counts consecutive orange pixels from the bar's left edge on row 418; for a 400-pixel
        // bar at progress 0.05 that is 20.
        while (pixel(rgb, 227 + fill, 418) == 0xF07D33) {
            fill++;
        }
        boolean text = false;
        for (int x = 380; x < 480; x++) {
            for (int y = 385; y < 414; y++) {
                // Any packed RGB value below 0x808080 in the box above the bar marks text.
                text |= pixel(rgb, x, y) < 0x808080;
            }
        }
        try {
            // Reads BootSplash's private static progress by reflection, recording the value behind
            // the frame just read.
            Field progress = BootSplash.class.getDeclaredField("progress");
            progress.setAccessible(true);
            return new Object[]{phase, progress.get(null), fill, pixel(rgb, 100, 418), pixel(rgb, 620, 418), text};
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static int pixel(ByteBuffer rgb, int x, int y) {
        // glReadPixels rows start at the bottom, so 479 - y turns a top-down y into a buffer row;
        // y=418 reads buffer row 61.
        int i = ((479 - y) * 854 + x) * 4;
        // Drops alpha and packs red, green, blue into 0xRRGGBB, masking each byte against sign
        // extension.
        return (rgb.get(i) & 0xFF) << 16 | (rgb.get(i + 1) & 0xFF) << 8 | rgb.get(i + 2) & 0xFF;
    }

    @Test
    public void splashShowsPhaseProgressUntilMainMenu() throws Exception {
        String[] phases = {"FMLConstructionEvent", "FMLPreInitializationEvent", "FMLInitializationEvent",
            "IMCEvent", "FMLPostInitializationEvent", "FMLLoadCompleteEvent"};
        // Expected progress per phase event, in the same order as phases; IMCEvent and
        // FMLPostInitializationEvent share 0.53.
        float[] shares = {0.05f, 0.09f, 0.21f, 0.53f, 0.53f, 0.72f};
        assertEquals(phases.length, FRAMES.size());
        for (int i = 0; i < phases.length; i++) {
            Object[] f = FRAMES.get(i);
            assertEquals(phases[i], f[0]);
            assertEquals(phases[i], shares[i], (Float) f[1], 0f);
            assertEquals(phases[i], (int) (400 * shares[i]), f[2]);
            assertEquals("белый фон", 0xFFFFFF, f[3]);
            assertTrue("серый трек", (Integer) f[4] == 0xD9D9D9 || (Integer) f[4] == 0xD8D8D8);
            assertTrue("строка текста над полосой", (Boolean) f[5]);
        }
        // Clears the window to black and presents it, so the frame read below is black unless the
        // splash draws again.
        GL11.glClearColor(0f, 0f, 0f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        Display.update();
        BootSplash.stitching("textures/blocks");
        BootSplash.pulse();
        assertEquals("после finish сплеш не рисует", 0, frame("-")[3]);
    }

    @Test
    public void fontRendererIsReloadedAtStartAndOnEachReload() throws Exception {
        // The width is the lit column count plus one: columns 0..3 give 4+1=5, and after
        // relighting 0..6 and reloading, 7+1=8.
        assertEquals(5, mc.field_71466_p.func_78263_a('A'));
        glyph(6);
        mc.func_110436_a();
        assertEquals(8, mc.field_71466_p.func_78263_a('A'));
    }

    @Test
    public void transformerTimesAreLoggedBeforeConstructionAndAtMainMenu() {
        int early = 0;
        int menu = 0;
        boolean changedByUs = false;
        for (String line : LOG) {
            early += line.contains("трансформеры до Construction") ? 1 : 0;
            menu += line.contains("трансформеры до главного меню") ? 1 : 0;
            // Only a line listing ClassTransformer as a byte-changer for net.minecraft sets the
            // flag.
            changedByUs |= line.contains("net.minecraft  изменили: [ClassTransformer]");
        }
        // Each timing summary must appear exactly once in the whole boot log.
        assertEquals(1, early);
        assertEquals(1, menu);
        assertTrue(LOG.contains("[boot] трансформеры по пакетам (время всех трансформеров, классов, кто менял байты):"));
        assertTrue(changedByUs);
    }
}
