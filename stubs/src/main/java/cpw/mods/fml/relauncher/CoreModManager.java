// Заглушка хоста: FML 1.6.4 — поиск coremod'ов в <gameDir>/mods по атрибуту манифеста FMLCorePlugin.
package cpw.mods.fml.relauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.minecraft.launchwrapper.LaunchClassLoader;

public class CoreModManager {

    /** Классы контейнеров модов, названные плагинами текущего запуска. */
    private static final List<String> containers = new ArrayList<String>();

    public static void handleLaunch(File mcDir, LaunchClassLoader classLoader) throws Exception {
        containers.clear();
        File[] jars = new File(mcDir, "mods").listFiles();
        if (jars == null) {
            return;
        }
        Arrays.sort(jars);
        for (File jar : jars) {
            if (!jar.getName().endsWith(".jar")) {
                continue;
            }
            classLoader.addURL(jar.toURI().toURL());
            String plugin = pluginOf(jar);
            if (plugin != null) {
                loadPlugin(classLoader, plugin);
            }
        }
    }

    /** Имя плагина из манифеста jar'а или null. */
    public static String pluginOf(File jar) throws Exception {
        try (JarFile file = new JarFile(jar)) {
            Manifest manifest = file.getManifest();
            return manifest == null ? null : manifest.getMainAttributes().getValue("FMLCorePlugin");
        }
    }

    public static void loadPlugin(LaunchClassLoader classLoader, String pluginClassName) throws Exception {
        // Only the transformer and container class names are read from the plugin;
        // getLibraryRequestClass, getSetupClass and injectData are never called here, whereas FML
        // runs the setup class and hands each plugin a data map.
        IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) Class.forName(pluginClassName, true, classLoader).newInstance();
        for (String transformer : plugin.getASMTransformerClass()) {
            classLoader.registerTransformer(transformer);
        }
        if (plugin.getModContainerClass() != null) {
            containers.add(plugin.getModContainerClass());
        }
    }

    public static List<String> getLoadedContainers() {
        return containers;
    }
}
