/*
 * A mod container with id and name "classtransformer" that registers a new SingleplayerLock on the
 * Forge event bus each time it is constructed.
 */
package com.github.norlarel.classtransformer;

import cpw.mods.fml.common.DummyModContainer;
import cpw.mods.fml.common.ModMetadata;

import net.minecraftforge.common.MinecraftForge;

/**
 * Контейнер мода coremod'а: вешает {@link SingleplayerLock} на шину Forge.
 */
public class CoreModContainer extends DummyModContainer {

    public CoreModContainer() {
        // metadata() is static because it has to run before the super constructor.
        super(metadata());
        MinecraftForge.EVENT_BUS.register(new SingleplayerLock());
    }

    private static ModMetadata metadata() {
        ModMetadata md = new ModMetadata();
        md.modId = "classtransformer";
        md.name = "classtransformer";
        return md;
    }
}
