/*
 * Runs resource reload listeners in order, and as soon as one leaves atlas or texture work in the
 * background, it saves the manager, listener list and resume index and stops. Each client tick()
 * then either uploads textures under a small budget or, once AsyncAtlas and AsyncTextures report
 * everything done, runs one finishStep. That step completes the atlases and then resumes the
 * deferred listeners under a per-step budget. When the last listener has run, the world renderer
 * is refreshed and a timing summary is logged. beforeReload decides whether a reload that overlaps
 * an unfinished one is skipped, forced to finish, or cancels the older one. The flags inListener,
 * texturesReloading and deferredPhase exist only for the duration of listener calls, and the
 * asyncAllowed queries read them.
 */
package com.github.norlarel.classtransformer;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.ResourceManager;
import net.minecraft.client.resources.ResourceManagerReloadListener;

/**
 * Асинхронная перезагрузка ресурсов: атласы и текстуры готовятся в фоне,
 * оставшиеся слушатели откладываются до подмены, которая идёт по тикам клиента.
 */
public final class AsyncResourceReload {

    /**
     * Compile-time switch: when false, asyncAllowed and the two queries built on it always return
     * false.
     */
    public static final boolean ENABLED = true;

    /** gameRunning — клиентский тик уже шёл; disabled — async отключён. */
    private static volatile boolean gameRunning;
    /**
     * Set only by disable() and never cleared in this class, so disabling lasts for the rest of
     * the process. gameRunning becomes true on the first tick() and is also never reset.
     */
    private static volatile boolean disabled;

    /**
     * While true, deferredManager, deferredListeners and deferredFrom describe where listener
     * calls resume. finishStep clears it before resuming, and run sets it again if it has to stop
     * a second time.
     */
    private static boolean pending;      // есть недоставленная подмена
    /** true, пока вызывается слушатель: только тогда разрешён async. */
    private static boolean inListener;
    /** true, пока вызывается слушатель TextureManager. */
    private static boolean texturesReloading;
    /** true, пока вызываются отложенные слушатели. */
    private static boolean deferredPhase;
    /**
     * Saved by run at each deferral and nulled by finishStep, or by beforeReload when it cancels.
     */
    private static ResourceManager deferredManager;
    private static List<Object> deferredListeners; // слушатели, отложенные до подмены
    /**
     * Index of the next listener to call. Example: deferral after index 3 gives 4.
     */
    private static int deferredFrom;
    /**
     * Timing fields are reset in notifyListeners, accumulated across every finishStep of one
     * reload, and reported in the final log line.
     */
    private static long reloadStarted;
    private static long swapAtlasNanos;
    private static long swapListenerNanos;
    private static long swapMaxTickNanos;
    private static int swapTicks;
    /** Бюджет времени на один шаг подмены за тик. */
    private static final long SWAP_TICK_BUDGET_NANOS = 50_000_000L;
    /** Тиков паузы между шагами подмены. */
    private static final int SWAP_STEP_GAP_TICKS = 3;
    /** Сколько тиков паузы ещё осталось до следующего шага. */
    private static int swapGapLeft;
    /** Первый отложенный слушатель за всю перезагрузку (для прогресса). */
    private static int deferredStart = -1;

    /** набор паков текущей перезагрузки */
    private static Object[] currentPacks;
    /** набор паков, по которому ожидается подмена */
    private static Object[] pendingPacks;
    /** сколько раз ещё логировать стек перезагрузки поверх незаконченной */
    private static int stackLogsLeft = 0;
    /** Поле mapTextureObjects TextureManager'а, найденное один раз и закэшированное. */
    private static Field textureObjectsField;

    /** Бюджет заливки текстур на тик. */
    private static final long TEXTURE_UPLOAD_BUDGET_NANOS = 4_000_000L;

    private AsyncResourceReload() {
    }

    /**
     * inListener is true only inside run's try block, so async work can be requested only while a
     * listener is actually executing, after the first client tick, and when async has not been
     * disabled.
     */
    static boolean asyncAllowed() {
        return ENABLED && gameRunning && !disabled && inListener;
    }

    /** async разрешён и вызывается слушатель TextureManager. */
    static boolean texturesReloading() {
        return asyncAllowed() && texturesReloading;
    }

    /** async разрешён в отложенных слушателях, кроме TextureManager. */
    static boolean lateTexturesAllowed() {
        // deferredPhase is set only by finishStep around its run call, so this is true only for
        // listeners resumed after the swap, never for TextureManager.
        return asyncAllowed() && deferredPhase && !texturesReloading;
    }

    static void disable() {
        disabled = true;
    }

    static boolean isDisabled() {
        return disabled;
    }

    /** Есть незавершённая фоновая работа атласов или текстур. */
    private static boolean anyPending() {
        // Checked after every listener to decide whether to defer. everythingDone below instead
        // gates the swap steps in tick.
        return AsyncAtlas.hasPending() || AsyncTextures.hasPending();
    }

    private static boolean everythingDone() {
        return AsyncAtlas.allDone() && AsyncTextures.allDone();
    }

    /**
     * Вызывает слушателей перезагрузки ресурсов; счётчики подмены сбрасываются.
     */
    public static void notifyListeners(Object manager, List<?> listeners) {
        // Per-reload counters start fresh here; deferredStart = -1 lets run record the first
        // deferral point of this reload.
        reloadStarted = System.nanoTime();
        swapAtlasNanos = 0;
        swapListenerNanos = 0;
        swapMaxTickNanos = 0;
        swapTicks = 0;
        swapGapLeft = 0;
        deferredStart = -1;
        FpsMeter.reloadStarted();
        // The listener list is copied so that the saved deferred list does not follow later
        // changes to the caller's list. Budget -1 means listeners are called until the first
        // deferral, with no time limit.
        run((ResourceManager) manager, new ArrayList<Object>(listeners), 0, -1L);
    }

    /**
     * Вызывает слушателей начиная с {@code from}. Возвращает {@code false}, если
     * остальные отложены: фон ещё работает или вышел бюджет ({@code budgetNanos >= 0}).
     */
    private static boolean run(ResourceManager manager, List<Object> listeners, int from, long budgetNanos) {
        long start = System.nanoTime();
        for (int i = from; i < listeners.size(); i++) {
            Object listener = listeners.get(i);
            boolean textures = listener instanceof TextureManager;
            if (textures) {
                AsyncAtlas.resetPartA();
            }
            BootSplash.listener(listener);
            BootTiming.beginListener(listener);
            long t0 = System.nanoTime();
            // Cleared in finally so that a throwing listener does not leave asyncAllowed true for
            // code outside the listener.
            inListener = true;
            texturesReloading = textures;
            try {
                ((ResourceManagerReloadListener) listener).func_110549_a(manager);
            } finally {
                inListener = false;
                texturesReloading = false;
            }
            long t1 = System.nanoTime();
            BootTiming.endListener();
            if (textures) {
                logTextureManager((TextureManager) listener, (t1 - t0) / 1_000_000);
            }
            // Queued texture jobs are started first, then the GeckoLib prewarm, then queued
            // atlases. Resuming at i + 1 means the listener that triggered the deferral is not
            // called again.
            if (anyPending()) {
                // Фон запущен — остальные слушатели ждут подмены.
                AsyncTextures.startQueued();
                GeckoLibParseCache.prewarm(manager);
                AsyncAtlas.startQueued();
                pending = true;
                pendingPacks = currentPacks;
                deferredManager = manager;
                deferredListeners = listeners;
                deferredFrom = i + 1;
                // Only the first deferral of a reload is kept, so progress() measures deferred
                // listeners across every later budget stop. Example: 10 listeners, deferral after
                // index 3, gives deferredStart 4 and 6 listeners counted.
                if (deferredStart < 0) {
                    deferredStart = i + 1;
                }
                AsyncLog.info("[async] атласы в фоне, %d слушателей отложены до подмены",
                        listeners.size() - i - 1);
                return false;
            }
            // Бюджет шага исчерпан — продолжим в следующем тике.
            if (budgetNanos >= 0 && i + 1 < listeners.size()
                    && System.nanoTime() - start >= budgetNanos) {
                pending = true;
                pendingPacks = currentPacks;
                deferredManager = manager;
                deferredListeners = listeners;
                deferredFrom = i + 1;
                return false;
            }
        }
        // Only unbudgeted runs close the fps window here; a budgeted completion closes it through
        // FpsMeter.report in finishStep.
        if (budgetNanos < 0) {
            FpsMeter.reloadFinished();
        }
        return true;
    }

    private static void logTextureManager(TextureManager textures, long totalMs) {
    }

    /** Реестр текстур TextureManager: поле ищется по именам, затем по типу Map
     *  с TextureMap в значениях. */
    static Map<Object, Object> textureObjects(TextureManager textures) throws IllegalAccessException {
        // The lookup runs once; the found field is cached and reused for every later
        // TextureManager instance.
        if (textureObjectsField == null) {
            Field found = null;
            // Names are tried in order, and a name is accepted only if its declared type is
            // exactly Map.
            for (String name : new String[]{"field_110585_a", "a", "mapTextureObjects"}) {
                try {
                    Field f = TextureManager.class.getDeclaredField(name);
                    if (f.getType() == Map.class) {
                        found = f;
                        break;
                    }
                } catch (NoSuchFieldException ignored) {
                    // следующие имена
                }
            }
            // Fallback: scan the Map fields of the given instance and take the first whose values
            // include a TextureMap. This works only if that instance already holds one; otherwise
            // IllegalStateException is thrown and nothing is cached.
            if (found == null) {
                for (Field f : TextureManager.class.getDeclaredFields()) {
                    if (f.getType() == Map.class) {
                        f.setAccessible(true);
                        for (Object o : ((Map<?, ?>) f.get(textures)).values()) {
                            if (o instanceof TextureMap) {
                                found = f;
                                break;
                            }
                        }
                        if (found != null) {
                            break;
                        }
                    }
                }
            }
            if (found == null) {
                throw new IllegalStateException("mapTextureObjects не найден");
            }
            found.setAccessible(true);
            textureObjectsField = found;
        }
        return (Map<Object, Object>) textureObjectsField.get(textures);
    }

    /**
     * Вызывается перед перезагрузкой ресурсов. Возвращает {@code true} — перезагрузку
     * пропустить: незаконченная с тем же набором паков доведёт всё сама.
     */
    public static boolean beforeReload(Object manager, List<?> packs) {
        ResourceIndex.invalidateFolders();
        BootSplash.reloadStarted();
        // A null pack list becomes an empty array, so samePacks still compares lengths without a
        // null check on the right side.
        Object[] requested = packs == null ? new Object[0] : packs.toArray();
        // With nothing unfinished, only the late textures and GeckoLib keys of the previous reload
        // are dropped, and the reload proceeds.
        if (!pending) {
            AsyncTextures.cancelAll();
            GeckoLibParseCache.invalidatePrekeys();
            currentPacks = requested;
            return false;
        }
        logCaller();
        // Same pack objects in the same order: the new reload is skipped, and the unfinished one's
        // deferred listeners will still run.
        if (samePacks(pendingPacks, requested)) {
            AsyncLog.info("[async] перезагрузка ресурсов с тем же набором паков поверх незаконченной -"
                    + " пропущена, незаконченная доведёт всё сама");
            return true;
        }
        // If the background work is already done, the old swap is finished synchronously with an
        // unbudgeted finishStep. The loop repeats because a resumed listener can start new
        // background work and defer again. It stops when nothing is pending, or when new work is
        // not yet done, and that case falls into the cancel branch below.
        if (everythingDone()) {
            AsyncLog.info("[async] новая перезагрузка ресурсов поверх готовой к подмене"
                    + " - сначала завершаю прежнюю");
            while (pending && everythingDone()) {
                finishStep(-1);
            }
        }
        // The old reload's deferred listeners are dropped without being called, since the new
        // reload will call the full listener list.
        if (pending) {
            AsyncLog.info("[async] новая перезагрузка ресурсов с другим набором паков поверх незаконченной"
                    + " - фон отменён, перезагрузка заново");
            AsyncAtlas.cancelAll();
            pending = false;
            pendingPacks = null;
            deferredManager = null;
            deferredListeners = null;
        }
        // как и без незаконченной: поздние текстуры и ключи GeckoLib прежней перезагрузки сбрасываются
        AsyncTextures.cancelAll();
        GeckoLibParseCache.invalidatePrekeys();
        currentPacks = requested;
        return false;
    }

    /**
     * Compares packs by identity, not equals. A null left side (nothing pending) never matches.
     * Example: [a, b] against [a, b] matches; [b, a] does not.
     */
    private static boolean samePacks(Object[] left, Object[] right) {
        if (left == null || left.length != right.length) {
            return false;
        }
        for (int i = 0; i < left.length; i++) {
            if (left[i] != right[i]) {
                return false;
            }
        }
        return true;
    }

    private static void logCaller() {
        if (stackLogsLeft <= 0) {
            return;
        }
        stackLogsLeft--;
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder("[async] перезагрузка поверх незаконченной, стек:");
        // Starts at index 2 to skip the getStackTrace and logCaller frames, and prints at most 12
        // frames.
        for (int i = 2; i < stack.length && i < 14; i++) {
            sb.append("\n    ").append(stack[i]);
        }
        AsyncLog.info("%s", sb);
    }

    /**
     * Меритель fps: из отладочной строки «<fps> fps ...» берёт fps до перезагрузки
     * и во время фона (среднее и минимум), плюс GC за время перезагрузки.
     */
    static final class FpsMeter {

        /**
         * Ring buffer of the last 10 fps readings taken while no reload is running.
         */
        private static final int[] BEFORE = new int[10];
        private static int beforeCount;
        /**
         * The debug string is processed only when it changes, so each update is counted once
         * however many ticks pass.
         */
        private static String lastDebug = "";
        private static boolean reloading;
        private static int duringCount;
        private static long duringSum;
        private static int duringMin = Integer.MAX_VALUE;
        private static long gcCount;
        private static long gcMillis;
        /** Имя сборщика → [сборок, мс] на старт рельоада: дельта раскручивается сводкой. */
        private static Map<String, long[]> gcByName;
        private static boolean jvmLogged;

        /**
         * Collectors report -1 when a value is undefined, so only positive counts and times are
         * summed.
         */
        private static long[] gc() {
            long count = 0;
            long millis = 0;
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                long c = bean.getCollectionCount();
                long t = bean.getCollectionTime();
                if (c > 0) {
                    count += c;
                }
                if (t > 0) {
                    millis += t;
                }
            }
            return new long[]{count, millis};
        }

        private static Map<String, long[]> gcByName() {
            Map<String, long[]> out = new LinkedHashMap<String, long[]>();
            for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                out.put(bean.getName(), new long[]{Math.max(0, bean.getCollectionCount()),
                        Math.max(0, bean.getCollectionTime())});
            }
            return out;
        }

        /**
         * Per-collector delta since reloadStarted, formatted as "name 3x 45 ms". A collector
         * missing from the start snapshot counts from zero.
         */
        private static String gcDetail() {
            StringBuilder sb = new StringBuilder();
            Map<String, long[]> now = gcByName();
            for (Map.Entry<String, long[]> e : now.entrySet()) {
                long[] was = gcByName == null ? null : gcByName.get(e.getKey());
                long c = e.getValue()[0] - (was == null ? 0 : was[0]);
                long t = e.getValue()[1] - (was == null ? 0 : was[1]);
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(e.getKey()).append(' ').append(c).append('x').append(' ').append(t).append(" ms");
            }
            return sb.toString();
        }

        /** Флаги JVM и сборщики — одна строка на процесс. */
        private static void logJvmOnce() {
            if (jvmLogged) {
                return;
            }
            jvmLogged = true;
            try {
                StringBuilder sb = new StringBuilder();
                for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                    // Keeps all -X options, plus -D properties whose text contains "GC".
                    if (arg.startsWith("-X") || (arg.startsWith("-D") && arg.contains("GC"))) {
                        if (sb.length() > 0) {
                            sb.append(' ');
                        }
                        sb.append(arg);
                    }
                }
                StringBuilder gcs = new StringBuilder();
                for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
                    if (gcs.length() > 0) {
                        gcs.append(", ");
                    }
                    gcs.append(bean.getName());
                }
                AsyncLog.info("[async] JVM: %s; сборщики: %s; ImageIO.useCache=%s",
                        sb, gcs, String.valueOf(ImageIO.getUseCache()));
            } catch (Throwable t) {
                AsyncLog.info("[async] JVM: флаги не прочитаны (%s)", t);
            }
        }

        static void tick() {
            Minecraft mc = Minecraft.func_71410_x();
            String debug = mc.field_71426_K;
            // The identity test avoids equals when the same string object is seen again.
            if (debug == null || debug == lastDebug || debug.equals(lastDebug)) {
                return;
            }
            lastDebug = debug;
            // The number before the first space is parsed; example "60 fps ..." gives 60. A
            // leading space (end 0) or a non-numeric prefix is ignored.
            int end = debug.indexOf(' ');
            if (end <= 0) {
                return;
            }
            int fps;
            try {
                fps = Integer.parseInt(debug.substring(0, end));
            } catch (NumberFormatException e) {
                return;
            }
            if (reloading) {
                duringCount++;
                duringSum += fps;
                duringMin = Math.min(duringMin, fps);
            } else {
                // Example: with beforeCount 12, slot 12 % 10 = 2 is overwritten.
                BEFORE[beforeCount % BEFORE.length] = fps;
                beforeCount++;
            }
        }

        static void reloadStarted() {
            reloading = true;
            duringCount = 0;
            duringSum = 0;
            duringMin = Integer.MAX_VALUE;
            long[] gc = gc();
            gcCount = gc[0];
            gcMillis = gc[1];
            // Both the GC totals and the per-collector snapshot are taken here, so report and
            // gcDetail measure from the start of the reload.
            gcByName = FpsMeter.gcByName();
            logJvmOnce();
        }

        static void reloadFinished() {
            reloading = false;
        }

        static String report() {
            reloading = false;
            // Before 10 readings only the filled slots are averaged; after that all 10 are used,
            // whatever their order.
            int n = Math.min(beforeCount, BEFORE.length);
            long sum = 0;
            for (int i = 0; i < n; i++) {
                sum += BEFORE[i];
            }
            String before = n == 0 ? "?" : String.valueOf(sum / n);
            String during = duringCount == 0 ? "?" : (duringSum / duringCount) + " (мин " + duringMin + ")";
            long[] gc = gc();
            Runtime rt = Runtime.getRuntime();
            // Heap values are converted from bytes to MB by shifting right 20 bits. "?" marks a
            // window with no readings.
            return "fps до " + before + ", во время фона средн " + during + " за " + duringCount + " с"
                    + "; GC за это время " + (gc[0] - gcCount) + " сборок, " + (gc[1] - gcMillis) + " ms ("
                    + gcDetail() + ")"
                    + "; heap " + ((rt.totalMemory() - rt.freeMemory()) >> 20)
                    + "/" + (rt.maxMemory() >> 20) + " МБ";
        }
    }

    public static boolean inProgress() {
        return pending;
    }

    /**
     * Прогресс для полосы загрузки (0..1): 90% — атласы, 10% — отложенные слушатели.
     */
    public static float progress() {
        // Nothing deferred means the reload is complete for the loading bar.
        if (!pending) {
            return 1f;
        }
        float listeners = 0f;
        // Example: 10 listeners, deferredStart 4, deferredFrom 7 gives total 6, done 3, fraction
        // 0.5, so the result is 0.9 × atlas progress + 0.05. The clamp keeps the fraction within
        // 0..1.
        if (deferredListeners != null && deferredStart >= 0) {
            int total = deferredListeners.size() - deferredStart;
            if (total > 0) {
                listeners = Math.max(0, Math.min(total, deferredFrom - deferredStart)) / (float) total;
            }
        }
        return 0.9f * AsyncAtlas.progress() + 0.1f * listeners;
    }

    /**
     * Клиентский тик: меритель fps, заливка текстур под бюджет, шаги подмены.
     */
    public static void tick() {
        // The first tick marks the client as running, which later reloads need before asyncAllowed
        // can return true.
        gameRunning = true;
        FpsMeter.tick();
        // With no swap waiting, only late textures are drained, within 4 ms.
        if (!pending) {
            AsyncTextures.drainLate(TEXTURE_UPLOAD_BUDGET_NANOS);
            return;
        }
        // Once everything is done, a step runs, then 3 idle ticks follow, so a budgeted step runs
        // on every fourth tick until pending clears.
        if (everythingDone()) {
            if (swapGapLeft > 0) {
                swapGapLeft--;           // пауза между шагами подмены
            } else {
                finishStep(SWAP_TICK_BUDGET_NANOS);
                swapGapLeft = SWAP_STEP_GAP_TICKS;
            }
            return;
        }
        // Background work is still running: upload some finished textures within 4 ms, without
        // starting the swap.
        AsyncTextures.uploadSome(TEXTURE_UPLOAD_BUDGET_NANOS);
    }

    /**
     * Один шаг подмены: досборка атласов, затем отложенные слушатели под бюджетом.
     * {@code budgetNanos < 0} — всё за один вызов без бюджета.
     */
    private static void finishStep(long budgetNanos) {
        long t0 = System.nanoTime();
        swapTicks++;
        // A budgeted step that finished atlas work returns here, so deferred listeners start on a
        // later step. An unbudgeted step continues in the same call.
        if (AsyncAtlas.hasPending()) {
            AsyncAtlas.finishAll(budgetNanos);
            long t1 = System.nanoTime();
            swapAtlasNanos += t1 - t0;
            if (budgetNanos >= 0) {
                swapMaxTickNanos = Math.max(swapMaxTickNanos, t1 - t0);
                return;
            }
        }
        long t1 = System.nanoTime();
        AsyncTextures.finishAll();
        long t2 = System.nanoTime();
        swapAtlasNanos += t2 - t1;
        // pending is cleared before run because run sets it again if it stops for new background
        // work or for the budget.
        pending = false;
        pendingPacks = null;
        ResourceManager manager = deferredManager;
        List<Object> listeners = deferredListeners;
        int from = deferredFrom;
        deferredManager = null;
        deferredListeners = null;
        deferredPhase = true;
        boolean complete;
        try {
            complete = run(manager, listeners, from, budgetNanos);
        } finally {
            deferredPhase = false;
        }
        // Starts texture jobs that the resumed listeners queued.
        AsyncTextures.startQueued();
        long t3 = System.nanoTime();
        swapListenerNanos += t3 - t2;
        swapMaxTickNanos = Math.max(swapMaxTickNanos, t3 - t0);
        // run has already saved the resume point; the next step continues from there.
        if (!complete) {
            return;
        }
        // Все слушатели отработали — перестроить чанки мира.
        Minecraft mc = Minecraft.func_71410_x();
        // Skipped when field_71438_f is null.
        if (mc.field_71438_f != null) {
            mc.field_71438_f.func_72712_a();
        }
        long t4 = System.nanoTime();
        AsyncLog.info("[async] перезагрузка ресурсов завершена через %d ms после начала;"
                        + " подмена за %d тиков, самый долгий %d ms:"
                        + " атласы %d ms + отложенные слушатели %d ms + чанки %d ms; %s",
                (t4 - reloadStarted) / 1_000_000, swapTicks, swapMaxTickNanos / 1_000_000,
                swapAtlasNanos / 1_000_000, swapListenerNanos / 1_000_000, (t4 - t3) / 1_000_000,
                FpsMeter.report());
    }
}
