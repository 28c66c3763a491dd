/*
 * Starts one client once through Game.start, drives it with named actions through mc.act, and
 * reads back the open screen, its buttons, the field_80005_w option and the chat list. The menu
 * tests check which button ids remain and where the server list places them. They also check that
 * singleplayer actions leave the menu open with a notice, and how f1 on the server list affects
 * field_80005_w. The screenshot test paints a known frame, reads the saved names from chat and the
 * pixels from disk, and waits on the background writer.
 */
package com.github.norlarel.classtransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraft.client.gui.GuiScreen;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.opengl.GL11;

/** Кнопки меню, запрет одиночной игры и скрытие адресов, скриншот в фоне. */
@RunWith(GameRunner.class)
public class MenuTest {

    /**
     * One client serves every test in the class, and nothing reboots it between tests, so the menu
     * tests first act "menu" to start from a known screen.
     */
    private static Minecraft mc;

    @BeforeClass
    public static void boot() throws Exception {
        mc = Game.start(Game.dir());
    }

    /**
     * Ids come back in list order, so an equality check on this list tests order as well as which
     * buttons exist; every entry is assumed to be a GuiButton.
     */
    private static List<Integer> ids(GuiScreen screen) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Object button : screen.field_73887_h) {
            ids.add(((GuiButton) button).field_73741_f);
        }
        return ids;
    }

    /**
     * This is the live list, not a copy, so clearing it makes get(0) and get(1) the messages
     * produced by the actions that follow.
     */
    private static List<String> chat() {
        return mc.field_71456_v.func_73827_b().field_96134_d;
    }

    @Test
    public void menusKeepOnlyAllowedButtonsAndServerListLaysThemInARow() throws Exception {
        mc.act("menu");
        assertEquals(java.util.Arrays.asList(2, 0, 4), ids(mc.field_71462_r));
        mc.act("servers");
        GuiScreen servers = mc.field_71462_r;
        assertEquals(java.util.Arrays.asList(1, 8, 0), ids(servers));
        for (int i = 0; i < 3; i++) {
            GuiButton button = (GuiButton) servers.field_73887_h.get(i);
            assertEquals(100, button.field_73747_a);
            assertEquals(servers.field_73881_g - 40, button.field_73743_d);
            // The row is 320 wide (three 100-wide buttons with two 10-pixel gaps) and centred; for
            // a screen width of 854 the x positions are 267, 377 and 487.
            assertEquals(servers.field_73880_f / 2 - 160 + 110 * i, button.field_73746_c);
        }
    }

    @Test
    public void singleplayerIsLockedAndServerAddressesStayHidden() throws Exception {
        mc.act("menu");
        GuiScreen menu = mc.field_71462_r;
        for (String action : new String[]{"singleplayer", "createworld"}) {
            chat().clear();
            mc.act(action);
            // The same menu object must still be open, which means the action opened no new
            // screen, not even another main menu.
            assertSame(menu, mc.field_71462_r);
            // The list must hold exactly this one message, so a duplicate or extra chat line also
            // fails.
            assertEquals(java.util.Arrays.asList("§cОдиночная игра отключена на этом клиенте."), chat());
        }
        mc.act("servers");
        mc.act("f1");
        // After f1 on the server list the flag must read false, and going back to the main menu
        // must set it true again.
        assertEquals(false, mc.field_71474_y.field_80005_w);
        mc.act("menu");
        assertTrue(mc.field_71462_r instanceof GuiMainMenu);
        assertTrue(mc.field_71474_y.field_80005_w);
        mc.act("servers");
        assertTrue(mc.field_71462_r instanceof GuiMultiplayer);
    }

    @Test
    public void screenshotIsSavedRightWayUpWithUniqueOrGivenName() throws Exception {
        // Scissor boxes use a bottom-left origin, so the box starting at y 240 is the upper half
        // of a 480-pixel-high frame: red on top, blue below.
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(0, 240, 854, 240);
        GL11.glClearColor(1f, 0f, 0f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glScissor(0, 0, 854, 240);
        GL11.glClearColor(0f, 0f, 1f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        File dir = new File(mc.field_71412_D, "screenshots");
        String first;
        String second;
        // Both shots must share the same first 19 name characters for the _2 naming rule to apply;
        // if the second falls under a different prefix, the pair is taken again.
        do {
            chat().clear();
            mc.act("screenshot");
            mc.act("screenshot"); // первый ещё пишется
            first = name(0);
            second = name(1);
        } while (!second.startsWith(first.substring(0, 19)));
        assertEquals(first.replace(".png", "_2.png"), second);
        BufferedImage image = read(new File(dir, first));
        // Pixel row 10 must be red and row 470 blue, which shows the saved image is not stored
        // bottom row first, as GL reads it.
        assertEquals(0xFFFF0000, image.getRGB(10, 10));
        assertEquals(0xFF0000FF, image.getRGB(10, 470));
        read(new File(dir, second));
        mc.act("screenshot given.png");
        assertEquals("given.png", name(2));
        read(new File(dir, "given.png"));
    }

    /**
     * Takes the text between the fixed prefix and the trailing "...", so "Saving screenshot as
     * given.png..." gives "given.png"; any other message fails the assertion instead.
     */
    private static String name(int line) {
        String message = chat().get(line);
        assertTrue(message, message.startsWith("Saving screenshot as ") && message.endsWith("..."));
        return message.substring("Saving screenshot as ".length(), message.length() - 3);
    }

    /** Файл пишет фоновый поток: ждём его. */
    private static BufferedImage read(File file) throws Exception {
        // Polls up to 200 times with a 10 ms pause, about 2 seconds in all. While the file is
        // missing or partly written, ImageIO.read either throws or returns null, and both cases
        // lead to a retry.
        for (int i = 0; i < 200; i++) {
            try {
                BufferedImage image = ImageIO.read(file);
                if (image != null) {
                    return image;
                }
            } catch (java.io.IOException stillWriting) {
                // ещё пишется
            }
            Thread.sleep(10);
        }
        throw new AssertionError("нет файла " + file);
    }
}
