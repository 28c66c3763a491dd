package com.github.norlarel.classtransformer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.resources.ResourceManager;
import net.minecraft.util.ResourceLocation;

/**
 * Воркер префетча моделей: берёт по очереди следующий location, грузит модель через
 * {@link GeckoLibParseCache#model(Object, ResourceManager, ResourceLocation, String)} и считает
 * успешные.
 *
 * <p>Исключения глотаются.
 */
final class GeckoLibParseCacheClosure3 implements Runnable {
  final AtomicInteger next;
  final List locations;
  final Object loader;
  final ResourceManager manager;
  final String method;
  final AtomicInteger parsed;

  GeckoLibParseCacheClosure3(AtomicInteger next, List locations, Object loader,
                    ResourceManager manager, String method, AtomicInteger parsed) {
    this.next = next;
    this.locations = locations;
    this.loader = loader;
    this.manager = manager;
    this.method = method;
    this.parsed = parsed;
  }

  @Override
  public void run() {
    int i;
    while ((i = next.getAndIncrement()) < locations.size()) {
      try {
        Object m = GeckoLibParseCache.model(loader, manager,
            (ResourceLocation) locations.get(i), method);
        if (m != null) {
          parsed.incrementAndGet();
        }
      } catch (Throwable ignored) {
      }
    }
  }
}
