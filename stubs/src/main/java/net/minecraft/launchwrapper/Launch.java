// Заглушка хоста: launchwrapper (LegacyLauncher) + запуск FML — старт игры с coremod'ами из <gameDir>/mods.
package net.minecraft.launchwrapper;

import cpw.mods.fml.relauncher.CoreModManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Launch {

    public static LaunchClassLoader classLoader;

    /** args[0] — папка игры (по умолчанию текущая). */
    public static void main(String[] args) throws Exception {
        // The game folder is the first argument here; launchwrapper reads it from --gameDir.
        launch(new File(args.length > 0 ? args[0] : "."));
        Class.forName("net.minecraft.client.Minecraft", true, classLoader)
                .getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Новый загрузчик игры над класспасом; трансформеры coremod'ов из <gameDir>/mods зарегистрированы. */
    public static LaunchClassLoader launch(File gameDir) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        classLoader = new LaunchClassLoader(urls.toArray(new URL[0]));
        Thread.currentThread().setContextClassLoader(classLoader);
        CoreModManager.handleLaunch(gameDir, classLoader);
        return classLoader;
    }
}
