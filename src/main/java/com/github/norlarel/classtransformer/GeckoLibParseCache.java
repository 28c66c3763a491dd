package com.github.norlarel.classtransformer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import net.minecraft.client.resources.Resource;
import net.minecraft.client.resources.ResourceManager;
import net.minecraft.util.ResourceLocation;

/**
 * Кэш разобранных моделей и анимаций GeckoLib.
 *
 * <p>Ключ кэша строится по содержимому файла: вид, путь, размер, CRC32 и Adler32. Ключи можно
 * заранее рассчитать в фоне через {@link #prewarm(ResourceManager)}.
 */
public final class GeckoLibParseCache {

  /** Результаты загрузчика по ключу содержимого. */
  private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

  /** Все запрошенные пары {@code kind|location} -> {kind, location}, для фонового предрасчёта ключей. */
  private static final Map<String, Object[]> KNOWN = new ConcurrentHashMap<String, Object[]>();

  /** Ключи, предрассчитанные в фоне; пустая строка означает, что ключ не вычислился. */
  private static volatile Map<String, String> prekeys;

  /** Поколение предрасчёта; смена отменяет устаревший фоновый проход. */
  private static volatile int generation;

  private static volatile boolean modelsPrefetched;

  private static final boolean PREFETCH_ENABLED = false;

  private GeckoLibParseCache() {
  }

  /** Кэширующий вызов метода загрузчика {@code method(manager, loc)}. */
  public static Object model(Object loader, ResourceManager manager, ResourceLocation loc,
                             String method) {
    return cached(loader, method, key(manager, loc, "geo"),
      new Object[]{manager, loc});
  }

  /** Кэширующий вызов метода загрузчика {@code method(parser, loc, manager)}. */
  public static Object animation(Object loader, Object parser, ResourceLocation loc,
                                 ResourceManager manager, String method) {
    return cached(loader, method, key(manager, loc, "anim"),
      new Object[]{parser, loc, manager});
  }

  /**
   * A hit skips the loader entirely. Null keys and null results are never stored, so such loads
   * repeat on every call.
   */
  private static Object cached(Object loader, String method, String key, Object[] args) {
    BootSplash.pulse();  // пульс сплэша на время загрузки
    if (key != null) {
      Object hit = CACHE.get(key);
      if (hit != null) {
        return hit;
      }
    }
    // Not locked: concurrent misses on one key each call the loader, and the last put wins.
    Object result = call(loader, method, args);
    if (key != null && result != null) {
      CACHE.put(key, result);
    }
    return result;
  }

  private static Object call(Object loader, String method, Object[] args) {
    try {
      Method m = find(loader.getClass(), method, args);
      if (m == null) {
        // Thrown into the catch below and wrapped, like any reflective or invocation failure, in a
        // RuntimeException.
        throw new NoSuchMethodException(method + "/" + args.length + " в " + loader.getClass().getName());
      }
      m.setAccessible(true);
      return m.invoke(loader, args);
    } catch (Exception e) {
      throw new RuntimeException("geckolib: не удалось вызвать " + method, e);
    }
  }

  /**
   * Ищет вверх по иерархии нестатический метод {@code name} с {@code args.length} параметрами,
   * под которые подходят runtime-типы аргументов.
   */
  private static Method find(Class<?> type, String name, Object[] args) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        // Returns the first match in declaration order, subclass before superclass. A null
        // argument fits any parameter, and a primitive parameter never fits a non-null argument.
        if (!m.getName().equals(name) || (m.getModifiers() & Modifier.STATIC) != 0) {
          continue;
        }
        Class<?>[] params = m.getParameterTypes();
        if (params.length != args.length) {
          continue;
        }
        boolean fits = true;
        for (int i = 0; i < params.length; i++) {
          if (args[i] != null && !params[i].isInstance(args[i])) {
            fits = false;
            break;
          }
        }
        if (fits) {
          return m;
        }
      }
    }
    return null;
  }

  /** Сбрасывает предрассчитанные ключи и отменяет идущий фоновый проход. */
  static void invalidatePrekeys() {
    // A running prewarm sees the new generation and stops at its next entry. With prekeys cleared,
    // key() computes every key on the spot.
    generation++;
    prekeys = null;
  }

  /**
   * Предрассчитывает в фоне ключи для всех известных моделей и анимаций и кладёт их в
   * {@link #prekeys}.
   */
  static void prewarm(final ResourceManager manager) {
    if (KNOWN.isEmpty()) {
      return;
    }
    // prekeys is replaced with an empty map before the task runs, so lookups during the pass fall
    // back to computeKey for entries not yet filled.
    final int gen = ++generation;
    final Map<String, String> map = new ConcurrentHashMap<String, String>();
    prekeys = map;
    // A snapshot: pairs added to KNOWN after this point are not prewarmed.
    final List<Object[]> known = new ArrayList<Object[]>(KNOWN.values());
    AsyncAtlas.submit(new Runnable() {
      @Override
      public void run() {
        long t0 = System.nanoTime();
        int n = 0;
        for (Object[] entry : known) {
          if (gen != GeckoLibParseCache.generation) {
            return;  // Поколение сменилось — проход устарел.
          }
          String kind = (String) entry[0];
          ResourceLocation loc = (ResourceLocation) entry[1];
          String key = GeckoLibParseCache.computeKey(manager, loc, kind);
          // The empty string stands in for a failed key because ConcurrentHashMap rejects null
          // values.
          map.put(kind + "|" + loc, key == null ? "" : key);
          n++;
        }
        AsyncLog.info("[async] geckolib: %d ключей кэша предрассчитано в фоне за %d ms",
          n, (System.nanoTime() - t0) / 1000000L);
      }
    });
  }

  /**
   * Ключ кэша: предрассчитанный, если есть, иначе считается на месте; пара запоминается в
   * {@link #KNOWN}.
   */
  private static String key(ResourceManager manager, ResourceLocation loc, String kind) {
    String id = kind + "|" + loc;
    Map<String, String> pre = prekeys;
    if (pre != null) {
      // A prekey is returned without rereading the resource, so it reflects the content at prewarm
      // time until invalidatePrekeys.
      String hit = pre.get(id);
      if (hit != null) {
        // A failed prekey yields a null key, so the result is not cached.
        return hit.length() == 0 ? null : hit;
      }
    }
    if (!KNOWN.containsKey(id)) {
      KNOWN.put(id, new Object[]{kind, loc});
    }
    return computeKey(manager, loc, kind);
  }

  /** Ключ по содержимому: вид, путь, размер, CRC32 и Adler32; null при ошибке чтения. */
  private static String computeKey(ResourceManager manager, ResourceLocation loc, String kind) {
    try {
      Resource resource = manager.func_110536_a(loc);
      InputStream in = resource.func_110527_b();
      try {
        CRC32 crc = new CRC32();
        Adler32 adler = new Adler32();
        byte[] buffer = new byte[8192];
        int total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
          crc.update(buffer, 0, n);
          adler.update(buffer, 0, n);
          total += n;
        }
        // Shape: kind|loc|size|crc|adler, with loc as its toString, e.g.
        // "geo|<loc>|1234|<crc>|<adler>".
        return kind + "|" + loc + "|" + total + "|"
            + crc.getValue() + "|" + adler.getValue();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      // Any failure, including a missing resource, gives null, which disables caching for that
      // call.
      return null;
    }
  }

  /** Префетч моделей; ничего не делает. */
  public static void prefetchModels(Object listener, ResourceManager manager,
                                    String loaderOwner, String loaderMethod) {
  }

  /** Пропускает только имена, оканчивающиеся на {@code ".json"}. */
  static final class JsonNameFilter implements Predicate<String> {
    @Override
    public boolean test(String name) {
      return name.endsWith(".json");
    }
  }

  /**
   * Воркер префетча моделей: берёт по очереди следующий location, грузит модель через
   * {@link GeckoLibParseCache#model(Object, ResourceManager, ResourceLocation, String)} и считает
   * успешные.
   *
   * <p>Исключения глотаются.
   */
  static final class ModelPrefetchWorker implements Runnable {
    final AtomicInteger next;
    final List locations;
    final Object loader;
    final ResourceManager manager;
    final String method;
    final AtomicInteger parsed;

    ModelPrefetchWorker(AtomicInteger next, List locations, Object loader,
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
      // A shared counter hands out each index once across workers; indices past the end just stop
      // the loop.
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
}
