/*
 * Lists GeckoLib resources of one category from a zip resource pack. The first scanZip call for an
 * archive name builds an index of its tracked asset entries and copies the pack's domains. Later
 * calls with that name reuse both, since nothing here removes cache entries. Each call then walks
 * the index buckets that match the requested category and whose namespace is a pack domain. It
 * turns every full entry name the predicate accepts into a ResourceLocation.
 */
package com.github.norlarel.classtransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.resources.FileResourcePack;
import net.minecraft.util.ResourceLocation;

/**
 * Кэш сканирования zip-паков для ресурсов GeckoLib ({@code assets/<namespace>/<category>/...}).
 *
 * <p>Два кэша по имени архива:
 * <ul>
 * <li>{@code ZIP_INDEX_CACHE}: записи архива, сгруппированные по {@code "ns/category"};</li>
 * <li>{@code DOMAINS_CACHE}: домены ресурс-пака.</li>
 * </ul>
 */
public final class GeckoLibScanCache {

  private static final Set<String> TRACKED_CATEGORIES =
    new HashSet<>(Arrays.asList("geo", "animations", "particles", "textures"));

  private static final Map<String, Map<String, List<String>>> ZIP_INDEX_CACHE =
    new ConcurrentHashMap<>();

  private static final Map<String, Set<String>> DOMAINS_CACHE =
    new ConcurrentHashMap<>();

  private GeckoLibScanCache() {
  }

  /**
   * Добавляет в {@code out} ресурсы категории {@code category} из доменов пака, чьи полные имена
   * проходят {@code predicate}.
   */
  public static void scanZip(FileResourcePack fileResourcePack, String category,
                             ZipFile zipFile, Predicate<String> predicate,
                             List<ResourceLocation> out) {
    String cacheKey = zipFile.getName();
    Map<String, List<String>> index = ZIP_INDEX_CACHE.get(cacheKey);
    // Check-then-put is not atomic: concurrent first calls may each build an index, and the later
    // put replaces the earlier one.
    if (index == null) {
      index = buildIndex(zipFile);
      ZIP_INDEX_CACHE.put(cacheKey, index);
    }
    Set<String> domains = DOMAINS_CACHE.get(cacheKey);
    if (domains == null) {
      domains = new HashSet<>(fileResourcePack.func_110587_b());
      DOMAINS_CACHE.put(cacheKey, domains);
    }
    for (Map.Entry<String, List<String>> bucket : index.entrySet()) {
      String key = bucket.getKey();
      // Keys hold exactly one slash because buildIndex cuts namespace and category at the first
      // slash each, so "mymod/geo" splits into mymod and geo.
      int slash = key.lastIndexOf('/');
      String namespace = key.substring(0, slash);
      String bucketCategory = key.substring(slash + 1);
      // Categories outside TRACKED_CATEGORIES never get buckets, so asking for one yields nothing.
      if (!bucketCategory.equals(category) || !domains.contains(namespace)) {
        continue;
      }
      String prefix = "assets/" + namespace + "/";
      for (String fullPath : bucket.getValue()) {
        if (!predicate.test(fullPath)) {
          continue;
        }
        // The predicate sees the full entry name while the location drops the prefix:
        // assets/mymod/geo/bat.json becomes namespace mymod with path geo/bat.json.
        out.add(new ResourceLocation(namespace, fullPath.substring(prefix.length())));
      }
    }
  }

  /**
   * Группирует записи {@code assets/<ns>/<category>/...} отслеживаемых категорий по ключу
   * {@code "ns/category"}, сохраняя полные имена.
   */
  private static Map<String, List<String>> buildIndex(ZipFile zipFile) {
    Map<String, List<String>> index = new HashMap<>();
    Enumeration<? extends ZipEntry> entries = zipFile.entries();
    while (entries.hasMoreElements()) {
      String name = entries.nextElement().getName();
      if (!name.startsWith("assets/")) {
        continue;
      }
      String rest = name.substring("assets/".length());
      int nsEnd = rest.indexOf('/');
      if (nsEnd < 0) {
        continue;
      }
      String namespace = rest.substring(0, nsEnd);
      String afterNamespace = rest.substring(nsEnd + 1);
      int catEnd = afterNamespace.indexOf('/');
      // Entries lying directly in a namespace folder have no category and are skipped. Directory
      // entries such as assets/mymod/geo/ pass these checks and are listed, which leaves them to
      // the caller's predicate.
      if (catEnd < 0) {
        continue;
      }
      String category = afterNamespace.substring(0, catEnd);
      if (!TRACKED_CATEGORIES.contains(category)) {
        continue;
      }
      String key = namespace + "/" + category;
      List<String> list = index.get(key);
      if (list == null) {
        list = new ArrayList<>();
        index.put(key, list);
      }
      list.add(name);
    }
    return index;
  }
}
