// Заглушка хоста: Minecraft 1.6.4 (клиент) — окно LWJGL, ресурсы, текстуры, загрузка FML, экраны и
// действия игрока, читаемые построчно со стандартного ввода.
package net.minecraft.client;

import cpw.mods.fml.common.Loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiCreateWorld;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiSelectWorld;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.DefaultResourcePack;
import net.minecraft.client.resources.FileResourcePack;
import net.minecraft.client.resources.FolderResourcePack;
import net.minecraft.client.resources.ResourceManager;
import net.minecraft.client.resources.ResourcePack;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.logging.ILogAgent;
import net.minecraft.logging.LogAgent;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.ScreenShotHelper;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

import software.bernie.geckolib3.resource.GeckoLibCache;

public class Minecraft {

    private static Minecraft field_71432_P;

    public final File field_71412_D;
    public int field_71443_c;
    public int field_71440_d;
    public GameSettings field_71474_y = new GameSettings();
    public GuiIngame field_71456_v;
    public FontRenderer field_71466_p;
    public RenderGlobal field_71438_f;
    public GuiScreen field_71462_r;
    public String field_71426_K = "";
    private final ILogAgent field_94139_O = new LogAgent("Minecraft-Client");
    private SimpleReloadableResourceManager field_110451_am;
    private TextureManager field_71446_o;
    private final ResourcePack field_110450_ap = new DefaultResourcePack();
    /** Пак на каждый файл resourcepacks/: одни и те же объекты от перезагрузки к перезагрузке. */
    private final Map<File, ResourcePack> packs = new HashMap<File, ResourcePack>();
    private int ticks;
    private int fpsTicks;
    private long fpsSecond = System.currentTimeMillis();

    public Minecraft(File gameDir, int width, int height) {
        field_71412_D = gameDir;
        field_71443_c = width;
        field_71440_d = height;
        field_71432_P = this;
    }

    public static Minecraft func_71410_x() {
        return field_71432_P;
    }

    public static int func_71369_N() {
        return GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
    }

    public ResourceManager func_110442_L() {
        return field_110451_am;
    }

    public TextureManager func_110434_K() {
        return field_71446_o;
    }

    public ILogAgent func_98033_al() {
        return field_94139_O;
    }

    /** startGame: окно, ресурсы, загрузка FML с двумя перезагрузками ресурсов, текстуры, главное меню. */
    public void func_71384_a() throws Exception {
        if (!Display.isCreated()) {
            Display.setDisplayMode(new DisplayMode(field_71443_c, field_71440_d));
            Display.setTitle("Minecraft 1.6.4");
            Display.create();
        }
        field_110451_am = new SimpleReloadableResourceManager();
        field_71456_v = new GuiIngame(this);
        Loader.instance().loadMods(field_71412_D);
        func_110436_a();
        field_71446_o = new TextureManager(field_110451_am);
        field_110451_am.func_110542_a(field_71446_o);
        field_71466_p = new FontRenderer(field_71474_y, new ResourceLocation("textures/font/ascii.png"), field_71446_o, false);
        field_71446_o.func_110579_a(TextureMap.field_110575_b, new TextureMap(0, "textures/blocks"));
        field_71446_o.func_110579_a(TextureMap.field_110576_c, new TextureMap(1, "textures/items"));
        field_110451_am.func_110542_a(GeckoLibCache.getInstance());
        field_71438_f = new RenderGlobal(this);
        Loader.instance().initializeMods();
        func_110436_a();
        func_71373_a(new GuiMainMenu());
    }

    /** refreshResources: встроенный пак и паки из resourcepacks/ (zip или папка). */
    public void func_110436_a() {
        List<ResourcePack> list = new ArrayList<ResourcePack>();
        list.add(field_110450_ap);
        // Every entry of resourcepacks/ is used, in sorted name order, whereas the real client
        // uses only the packs selected in its repository.
        File[] files = new File(field_71412_D, "resourcepacks").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                ResourcePack pack = packs.get(file);
                if (pack == null) {
                    pack = file.isDirectory() ? new FolderResourcePack(file) : new FileResourcePack(file);
                    packs.put(file, pack);
                }
                list.add(pack);
            }
        }
        field_110451_am.func_110541_a(list);
    }

    /** runTick: здесь только строка отладки "N fps, …". */
    public void func_71407_l() {
        ticks++;
        long now = System.currentTimeMillis();
        if (now - fpsSecond >= 1000L) {
            field_71426_K = (ticks - fpsTicks) + " fps, 0 chunk updates";
            fpsTicks = ticks;
            fpsSecond = now;
        }
    }

    /** displayGuiScreen: Forge спрашивает шину; отменённый экран не открывается. */
    public void func_71373_a(GuiScreen screen) {
        GuiOpenEvent event = new GuiOpenEvent(screen);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        field_71462_r = event.gui;
        // A null screen simply stays null here; the real client opens the main menu instead when
        // no world is loaded.
        if (field_71462_r != null) {
            int scale = 1;
            while (field_71443_c / (scale + 1) >= 320 && field_71440_d / (scale + 1) >= 240) {
                scale++;
            }
            field_71462_r.func_73872_a(this, field_71443_c / scale, field_71440_d / scale);
        }
    }

    /** Действие игрока, как строка ввода; false — выход. */
    public boolean act(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        String action = words[0];
        if (action.equals("menu")) {
            func_71373_a(new GuiMainMenu());
        } else if (action.equals("servers")) {
            func_71373_a(new GuiMultiplayer(field_71462_r));
        } else if (action.equals("singleplayer")) {
            func_71373_a(new GuiSelectWorld(field_71462_r));
        } else if (action.equals("createworld")) {
            func_71373_a(new GuiCreateWorld(field_71462_r));
        } else if (action.equals("f1") && field_71462_r instanceof GuiMultiplayer) {
            ((GuiMultiplayer) field_71462_r).func_73869_a('\0', 59);
        } else if (action.equals("reload")) {
            func_110436_a();
        } else if (action.equals("tick")) {
            for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                func_71407_l();
                Thread.sleep(50L);
            }
        } else if (action.equals("screenshot")) {
            field_71456_v.func_73827_b().func_73765_a(words.length > 1
                    ? ScreenShotHelper.func_74292_a(field_71412_D, words[1], field_71443_c, field_71440_d)
                    : ScreenShotHelper.func_74291_a(field_71412_D, field_71443_c, field_71440_d));
        } else if (action.equals("quit")) {
            return false;
        } else if (!action.isEmpty()) {
            System.out.println("Действия: menu, servers, singleplayer, createworld, f1, reload, tick N, screenshot [имя], quit");
        }
        return true;
    }

    /** Что видит игрок: открытый экран и его кнопки, скрыты ли адреса серверов. */
    public void printScreen() {
        StringBuilder sb = new StringBuilder("Экран: ");
        sb.append(field_71462_r == null ? "нет" : field_71462_r.getClass().getSimpleName());
        if (field_71462_r != null) {
            for (Object o : field_71462_r.field_73887_h) {
                GuiButton b = (GuiButton) o;
                sb.append(String.format("%n  [%d] %s  x=%d y=%d %dx%d", b.field_73741_f, b.field_73744_e,
                        b.field_73746_c, b.field_73743_d, b.field_73747_a, b.field_73742_g));
            }
        }
        sb.append(String.format("%nАдреса серверов скрыты: %s", field_71474_y.field_80005_w));
        System.out.println(sb);
    }

    /** args[0] — папка игры; дальше действия со стандартного ввода до конца ввода или quit. */
    public static void main(String[] args) throws Exception {
        Minecraft mc = new Minecraft(new File(args.length > 0 ? args[0] : "."), 854, 480);
        mc.func_71384_a();
        mc.printScreen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null && mc.act(line); ) {
            mc.printScreen();
        }
        Display.destroy();
    }
}
