/*
 * Boot-timing hooks that the loader calls around mods, resource reloads, listeners, atlases and
 * named sections. beginMod forwards each mod step to BootSplash.mod so the splash bar moves. The
 * fields keep the timing state: per-key call totals with a 64-entry nesting stack, per-phase mod
 * timings and thresholds. dumpCalls and flushPhase sort what has been collected, write a summary
 * through FMLLog and then reset it.
 */
package com.github.norlarel.classtransformer;

import cpw.mods.fml.common.FMLLog;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Замеры времени загрузки. Пока {@link #ENABLED} выключен, точки замера — пустышки;
 * {@link #beginMod} только передаёт шаг в {@link BootSplash}.
 */
public final class BootTiming {

    /** Главный выключатель замеров. */
    public static final boolean ENABLED = false;
    private static final long THRESHOLD_MS = 20L;

    private static long reloadStart;
    private static int reloadCount;
    private static long listenerStart;
    private static String listenerName = "?";
    private static long listenerTotalMs;
    private static int listenerCount;
    private static long atlasStart;
    private static String atlasName = "?";

    private BootTiming() {
    }

    /** Время, прошедшее со старта JVM, для строк лога. */
    public static String sinceJvm() {
        try {
            // Milliseconds since JVM start, formatted with one decimal in the default locale;
            // 12340 ms gives 12.3.
            long ms = System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getStartTime();
            return String.format("+%.1f с от старта JVM", ms / 1000.0);
        } catch (Throwable t) {
            return "+? с";
        }
    }

    public static void beginMod(Object sourceEvent, Object container) {
        // Passes the event and container through unchanged; BootSplash decides the bar position
        // and text.
        BootSplash.mod(sourceEvent, container);
    }

    public static void endMod() {
    }

    public static void mainMenuShown() {
    }

    public static void beginReload() {
    }

    public static void endReload() {
    }

    public static void beginListener(Object listener) {
    }

    public static void endListener() {
    }

    private static volatile Thread mainThread;

    // Накопленные вызовы: ключ -> {суммарные наносекунды, число вызовов}.
    private static final Map<String, long[]> CALLS = new HashMap<>();
    /**
     * Parallel arrays hold keys and start times for nested sections; depth indexes the next free
     * slot.
     */
    private static final String[] STACK_KEYS = new String[64];
    private static final long[] STACK_STARTS = new long[64];
    private static int depth;
    private static long namedStart;

    public static void enter(String key) {
    }

    public static void exit() {
    }

    private static boolean offMainThread() {
        // The volatile field is read once into a local; while it is null, every thread counts as
        // the main thread.
        Thread main = mainThread;
        return main != null && Thread.currentThread() != main;
    }

    /** Пишет в лог самые дорогие вызовы (не меньше 50 ms, не больше 12) и сбрасывает накопленное. */
    private static void dumpCalls() {
        // Entries are copied and sorted by total nanoseconds, descending.
        List<Map.Entry<String, long[]>> entries = new ArrayList<>(CALLS.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, long[]>>() {
            @Override
            public int compare(Map.Entry<String, long[]> a, Map.Entry<String, long[]> b) {
                return Long.valueOf(b.getValue()[0]).compareTo(Long.valueOf(a.getValue()[0]));
            }
        });
        int shown = 0;
        for (Map.Entry<String, long[]> e : entries) {
            long ms = e.getValue()[0] / 1000000L;
            // Because the list is sorted, the first entry under 50 ms ends the loop, since no
            // later entry can qualify.
            if (ms < 50L || shown >= 12) {
                break;
            }
            FMLLog.info("[boot]   %s: %d ms, вызовов %d", e.getKey(), ms, e.getValue()[1]);
            shown++;
        }
        // Clearing the map and depth starts the next collection from scratch.
        CALLS.clear();
        depth = 0;
    }

    private static String namedWhat = "?";
    private static final long MOD_THRESHOLD_MS = 30L;
    private static String phase;
    private static long phaseStartWall;
    private static long phaseModsNs;

    public static void beginNamed(String key) {
    }

    public static void endNamed() {
    }

    public static void beginAtlas(Object textureMap) {
    }

    public static void endAtlas() {
    }

    private static String basePathOf(Object textureMap) {
        if (textureMap == null) {
            return "?";
        }
        try {
            // The first non-null String field declared directly on the concrete class, in
            // reflection order, is taken as the base path.
            for (Field field : textureMap.getClass().getDeclaredFields()) {
                if (field.getType() == String.class) {
                    field.setAccessible(true);
                    Object value = field.get(textureMap);
                    if (value != null) {
                        return (String) value;
                    }
                }
            }
        } catch (Throwable ignored) {
            // без имени — хотя бы имя класса TextureMap
        }
        // Reached when no String field has a value or reflection throws.
        return textureMap.getClass().getName();
    }

    // Моды текущей фазы: {имя мода, наносекунды}.
    private static final List<Object[]> PHASE_MODS = new ArrayList<>();
    private static long modStart;
    private static String modId = "?";
    private static boolean menuShown;

    /** Пишет в лог итог фазы: общее время, время в обработчиках модов и самые медленные моды. */
    private static void flushPhase() {
        // Without a current phase there is nothing to report.
        if (phase == null) {
            return;
        }
        Collections.sort(PHASE_MODS, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return ((Long) b[1]).compareTo((Long) a[1]);
            }
        });
        StringBuilder top = new StringBuilder();
        int shown = 0;
        for (Object[] e : PHASE_MODS) {
            long ms = (Long) e[1] / 1000000L;
            // Entries are sorted slowest first, so the loop stops at the first mod under 30 ms or
            // after 15 names.
            if (ms < MOD_THRESHOLD_MS || shown >= 15) {
                break;
            }
            // Each entry is written as "name ms", separated by commas.
            top.append(shown == 0 ? "" : ", ").append(e[0]).append(' ').append(ms);
            shown++;
        }
        // The phase time is wall time since phaseStartWall; the call count is the number of
        // recorded mod entries.
        FMLLog.info("[boot] фаза %s: %d ms до следующей отметки, в обработчиках модов %d ms (%d вызовов); топ: %s",
                phase, (System.nanoTime() - phaseStartWall) / 1000000L, phaseModsNs / 1000000L,
                PHASE_MODS.size(), top);
        // Resetting the list, the sum and the phase makes a second flush without a new phase a
        // no-op.
        PHASE_MODS.clear();
        phaseModsNs = 0L;
        phase = null;
    }

}
