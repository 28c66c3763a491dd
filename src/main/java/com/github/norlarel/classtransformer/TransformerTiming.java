/*
 * Measures time spent in launch class transformers by replacing each entry of the
 * LaunchClassLoader's private transformer list with a Timed wrapper that delegates and records
 * elapsed nanoseconds. wrapNew is meant to be called again and again, since transformers can be
 * added later; it re-wraps only when the list size differs from the size at the last wrap. Each
 * Timed call feeds two tallies: per transformer (total, calls, slowest call and its class) in
 * STATS and slowest, and per package (total, distinct classes, which transformers changed bytes)
 * in PKG, SEEN and CHANGED. print logs the per-transformer table, preceded by the package table
 * when not early.
 */
package com.github.norlarel.classtransformer;

import cpw.mods.fml.common.FMLLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.Launch;

/**
 * Меряет, сколько времени отъедают все трансформеры во время загрузки классов.
 */
public final class TransformerTiming {

    /** [суммарно нс, трансформаций, макс. нс одной] по имени класса трансформера */
    private static final Map<String, long[]> STATS = new ConcurrentHashMap<String, long[]>();
    /** список трансформеров LaunchClassLoader — reflect один раз */
    private static volatile List<IClassTransformer> list;
    /**
     * Once set by a failure, all later wrapping is skipped for the rest of the run.
     */
    private static volatile boolean broken;
    /**
     * Only a size change triggers re-wrapping; the check compares this against the live list's
     * size.
     */
    private static volatile int wrappedSize;
    /**
     * Read and written only in print, without volatile or locking.
     */
    private static boolean earlyPrinted;

    private TransformerTiming() {
    }

    /** Заранее загружает класс Timed. */
    public static void init() {
        Timed.class.getName(); // загрузить класс заранее, чтобы без рекурсии в трансформере
    }

    /**
     * Дешёвая проверка: если список трансформеров не изменился — ничего не делает,
     * иначе оборачивает новые трансформеры в Timed.
     */
    public static void wrapNew() {
        List<IClassTransformer> l = list;
        // Lock-free fast path on volatile fields; wrapLocked re-checks everything under the lock.
        if (broken || l != null && l.size() == wrappedSize) {
            return;
        }
        wrapLocked();
    }

    private static synchronized void wrapLocked() {
        if (broken) {
            return;
        }
        try {
            if (list == null) {
                // Any failure here, such as a missing field or wrong type, lands in the catch and
                // sets broken.
                Field f = Launch.classLoader.getClass().getDeclaredField("transformers");
                f.setAccessible(true);
                // This is the loader's live list, so set below replaces entries in the real
                // transformer chain.
                list = (List<IClassTransformer>) f.get(Launch.classLoader);
            }
            if (list.size() == wrappedSize) {
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                IClassTransformer t = list.get(i);
                // Already wrapped entries are skipped, so repeated passes never nest timers.
                if (!(t instanceof Timed)) {
                    list.set(i, new Timed(t));
                }
            }
            wrappedSize = list.size();
        } catch (Throwable t) {
            broken = true;
            System.out.println("[boot] замер трансформеров не встал: " + t);
        }
    }

    /**
     * @param early дамп до Construction (печатается один раз); иначе — до главного меню,
     *              вместе с разбивкой по пакетам
     */
    public static void print(boolean early) {
        if (early) {
            if (earlyPrinted) {
                return;
            }
            earlyPrinted = true;
        } else {
            printPackages();
        }
        // A snapshot; other threads may still update the arrays, so printed figures are
        // approximate.
        List<Map.Entry<String, long[]>> entries = new ArrayList<Map.Entry<String, long[]>>(STATS.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, long[]>>() {
            public int compare(Map.Entry<String, long[]> a, Map.Entry<String, long[]> b) {
                // Sorted by total nanoseconds, largest first.
                return Long.valueOf(b.getValue()[0]).compareTo(a.getValue()[0]);
            }
        });
        long total = 0;
        long classes = 0; // примерное число классов — максимум вызовов одного трансформера
        for (Map.Entry<String, long[]> e : entries) {
            total += e.getValue()[0];
            // E.g. with transformers called 3000 and 2800 times, classes is 3000.
            classes = Math.max(classes, e.getValue()[1]);
        }
        FMLLog.info("[boot] трансформеры %s: сумма %d ms, классов ~%d, трансформеров %d",
                early ? "до Construction" : "до главного меню", total / 1000000L, classes, entries.size());
        int shown = 0;
        for (Map.Entry<String, long[]> e : entries) {
            long ms = e.getValue()[0] / 1000000L;
            // Because the list is sorted descending, the first entry under 20 ms ends the loop; at
            // most 15 lines are logged.
            if (shown >= 15 || ms < 20L) { // мелочь в лог не тащим
                break;
            }
            FMLLog.info("[boot]   %s: %d ms, вызовов %d, самый долгий %d ms (%s)",
                    e.getKey(), ms, e.getValue()[1], e.getValue()[2] / 1000000L, slowest.get(e.getKey()));
            shown++;
        }
    }

    /**
     * Maps a transformer class name to the transformedName of its longest single call, written
     * under the same lock as STATS slot 2.
     */
    private static final Map<String, String> slowest = new ConcurrentHashMap<String, String>();
    /** [суммарно нс, кол-во классов] по пакету */
    private static final Map<String, long[]> PKG = new ConcurrentHashMap<String, long[]>();
    /** классы, которые уже встречались (чтобы не считать класс дважды) */
    private static final Map<String, Boolean> SEEN = new ConcurrentHashMap<String, Boolean>();
    /** какие трансформеры меняли байты классов пакета */
    private static final Map<String, Set<String>> CHANGED = new ConcurrentHashMap<String, Set<String>>();

    /**
     * Examples: "com.foo.bar.Baz" gives n=3 and "com.foo.bar"; "a.b.C" gives n=2 and "a.b"; "Foo"
     * has no package; any net.minecraft.* collapses to "net.minecraft".
     */
    static String pkgOf(String name) {
        if (name == null) {
            return "?";
        }
        String[] p = name.split("\\.");
        if (p.length == 1) {
            return "(без пакета)";
        }
        if (name.startsWith("net.minecraft.")) {
            return "net.minecraft";
        }
        int n = Math.min(p.length - 1, 3);
        StringBuilder sb = new StringBuilder(p[0]);
        for (int i = 1; i < n; i++) {
            sb.append('.').append(p[i]);
        }
        return sb.toString();
    }

    static void pkgAdd(String key, String name, long ns, byte[] in, byte[] out) {
        String p = pkgOf(name);
        long[] a = PKG.get(p);
        if (a == null) {
            // putIfAbsent followed by get makes racing threads end up sharing one array.
            PKG.putIfAbsent(p, new long[2]);
            a = PKG.get(p);
        }
        // SEEN is keyed by class name across all transformers, so a class counts once per package
        // however many transformers see it; String.valueOf turns a null name into "null" because
        // ConcurrentHashMap rejects null keys.
        boolean fresh = SEEN.put(String.valueOf(name), Boolean.TRUE) == null;
        // Locking the array keeps the two slots consistent between threads.
        synchronized (a) {
            a[0] += ns;
            if (fresh) {
                a[1]++;
            }
        }
        // Bytes count as changed only when both arrays exist and differ in content; returning the
        // same array or an equal copy does not count.
        if (in == null || out == null || in == out || Arrays.equals(in, out)) {
            return;
        }
        Set<String> ch = CHANGED.get(p);
        if (ch == null) {
            CHANGED.putIfAbsent(p, Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
            ch = CHANGED.get(p);
        }
        // Keeps only the simple class name, e.g. "a.b.MyTransformer" becomes "MyTransformer".
        String simple = key.substring(key.lastIndexOf('.') + 1);
        ch.add(simple);
    }

    static void printPackages() {
        List<Map.Entry<String, long[]>> en = new ArrayList<Map.Entry<String, long[]>>(PKG.entrySet());
        Collections.sort(en, new Comparator<Map.Entry<String, long[]>>() {
            public int compare(Map.Entry<String, long[]> a, Map.Entry<String, long[]> b) {
                return Long.valueOf(b.getValue()[0]).compareTo(a.getValue()[0]);
            }
        });
        FMLLog.info("[boot] трансформеры по пакетам (время всех трансформеров, классов, кто менял байты):");
        int shown = 0;
        for (Map.Entry<String, long[]> e : en) {
            // At most 40 packages are logged.
            if (shown >= 40) {
                break;
            }
            Set<String> ch = CHANGED.get(e.getKey());
            FMLLog.info("[boot]   %6d ms %5d кл.  %s  изменили: %s",
                    e.getValue()[0] / 1000000L, e.getValue()[1], e.getKey(),
                    ch == null ? "-" : ch.toString());
            shown++;
        }
    }

    static final class Timed implements IClassTransformer {
        private final IClassTransformer delegate;
        private final String key;

        Timed(IClassTransformer d) {
            delegate = d;
            // Keyed by class name, so two instances of one transformer class share a single STATS
            // entry.
            key = d.getClass().getName();
        }

        public byte[] transform(String name, String transformedName, byte[] basicClass) {
            long t0 = System.nanoTime();
            byte[] out = null;
            try {
                out = delegate.transform(name, transformedName, basicClass);
                return out;
            } finally {
                long ns = System.nanoTime() - t0;
                pkgAdd(key, transformedName, ns, basicClass, out);
                long[] a = STATS.get(key);
                if (a == null) {
                    STATS.putIfAbsent(key, new long[3]);
                    a = STATS.get(key);
                }
                synchronized (a) {
                    a[0] += ns;
                    a[1]++;
                    if (ns > a[2]) {
                        a[2] = ns;
                        slowest.put(key, String.valueOf(transformedName));
                    }
                }
            }
        }
    }
}
