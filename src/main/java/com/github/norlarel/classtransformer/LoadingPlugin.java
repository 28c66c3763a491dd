/*
 * Tells FML, by fully qualified name, which transformer class and mod container class to use. It
 * requests no library classes and no setup class, and ignores the data it is given.
 */
package com.github.norlarel.classtransformer;

import java.util.Map;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

/**
 * Загрузочный плагин coremod'а (FMLCorePlugin в манифесте): трансформер и контейнер мода.
 */
public class LoadingPlugin implements IFMLLoadingPlugin {

    @Override
    public String[] getLibraryRequestClass() {
        return null;
    }

    @Override
    public String[] getASMTransformerClass() {
        // These strings have to match the real package and class names; a rename that misses them
        // leaves the class unloadable by name.
        return new String[]{"com.github.norlarel.classtransformer.ClassTransformer"};
    }

    @Override
    public String getModContainerClass() {
        return "com.github.norlarel.classtransformer.CoreModContainer";
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {
    }
}
