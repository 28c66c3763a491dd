package com.github.norlarel.classtransformer;

import cpw.mods.fml.relauncher.CoreModManager;

import java.nio.file.Files;

import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Тестовый класс грузится свежим LaunchClassLoader'ом хоста, с трансформером coremod'а,
 * зарегистрированным по имени плагина — как FML грузит его из манифеста.
 */
public class GameRunner extends BlockJUnit4ClassRunner {

    public GameRunner(Class<?> test) throws Exception {
        super(launch(test));
    }

    private static Class<?> launch(Class<?> test) throws Exception {
        // Each test class gets a new loader, so static state is not shared between test classes.
        LaunchClassLoader loader = Launch.launch(Files.createTempDirectory("launch").toFile());
        CoreModManager.loadPlugin(loader, "com.github.norlarel.classtransformer.LoadingPlugin");
        // Initialized through the new loader, so the runner works on the transformed class, not
        // the one JUnit found.
        return Class.forName(test.getName(), true, loader);
    }
}
