/*
 * Proceeds only if the client's font renderer is a reload listener and its resource manager is
 * reloadable; otherwise nothing changes.
 */
package com.github.norlarel.classtransformer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.resources.ReloadableResourceManager;
import net.minecraft.client.resources.ResourceManagerReloadListener;

/**
 * Регистрирует основной шрифт как слушателя перезагрузки ресурсов и сразу перезагружает его.
 */
public final class FontReloadFix {

  private FontReloadFix() {
  }

  public static void apply() {
    Minecraft mc = Minecraft.func_71410_x();
    FontRenderer fontRenderer = mc.field_71466_p;
    if (!(fontRenderer instanceof ResourceManagerReloadListener)) {
      return;
    }
    if (!(mc.func_110442_L() instanceof ReloadableResourceManager)) {
      return;
    }
    ReloadableResourceManager resourceManager =
      (ReloadableResourceManager) mc.func_110442_L();
    // Registering first keeps later resource reloads reaching the font; the call below applies the
    // current resources without waiting for one.
    resourceManager.func_110542_a(fontRenderer);
    fontRenderer.func_110549_a(resourceManager);
  }
}
