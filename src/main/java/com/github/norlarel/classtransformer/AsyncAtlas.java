/*
 * Rebuilds a texture atlas so that reading sprite PNGs and packing them happen off the main
 * thread. tryStart runs prepare on the calling thread: it snapshots the map, registers icons,
 * fires the Pre event and loads the sprites that must stay synchronous, then parks a Job in JOBS.
 * startQueued hands each parked job to one low-priority daemon worker, which reads the remaining
 * PNGs and packs them with a Stitcher (work, stitch). finishAll then waits on each job's monitor
 * and swaps the packed result into the map on the calling thread (finish). When background work is
 * not allowed, parallel runs the same steps inline with several reader threads, while cancelAll
 * keeps cancelled jobs so the next tryStart on that map reuses their snapshot. Hooks reaches the
 * needed non-public members by reflection; a failed lookup, build or swap falls back to a
 * synchronous rebuild.
 */
package com.github.norlarel.classtransformer;

import cpw.mods.fml.common.FMLLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.resources.ResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.ForgeHooksClient;

import org.lwjgl.opengl.GL11;

/**
 * Сшивка атласов текстур: png читаются и упаковываются в фоновом потоке,
 * а подмена атласа идёт в главном потоке.
 */
public final class AsyncAtlas {

    /**
     * Holds only static state and helpers, so no instances are made.
     */
    private AsyncAtlas() {
    }

    /**
     * State of one atlas build, shared between the thread that prepared it and the thread that
     * reads and packs it; the volatile fields let progress, cancelAll and finishAll see the other
     * thread's progress without locking.
     */
    private static final class Job {
        final TextureMap map;
        final ResourceManager manager;
        final String name;
        final int maxTextureSize;
        final int iconGridSize;
        final TextureAtlasSprite missing;
        final List<TextureAtlasSprite> background;
        final Map<TextureAtlasSprite, ResourceLocation> locations;
        final List<TextureAtlasSprite> loaded;
        final Map<String, TextureAtlasSprite> previous;
        /**
         * Taken when the job is built at the end of prepare; it is the base for the "started after
         * part A" log and for the PNG time logged in finish.
         */
        final long started = System.nanoTime();

        /**
         * Zero means PNG reading has not finished; progress and cancelAll test it against zero,
         * and work sets it once its reading loop ends, even when nothing was read.
         */
        volatile long loadedAt;
        volatile long stitchedAt;
        /**
         * Set only after a successful pack; finish reads it after waiting for done, so a failure
         * is checked first to avoid using a null stitcher.
         */
        volatile Stitcher stitcher;
        volatile Throwable failure;
        volatile boolean done;
        boolean queued; // уже поставлено в очередь — больше не ставить повторно
        volatile boolean taken; // фоновый поток взял задачу в работу
        volatile boolean cancelled; // сборка отменена
        volatile int read; // сколько png уже прочитано
        volatile boolean swapped; // атлас подменён

        Job(final TextureMap map, final ResourceManager manager, final String name,
                final int maxTextureSize, final int iconGridSize, final TextureAtlasSprite missing,
                final List<TextureAtlasSprite> background,
                final Map<TextureAtlasSprite, ResourceLocation> locations,
                final List<TextureAtlasSprite> loaded,
                final Map<String, TextureAtlasSprite> previous) {
            this.map = map;
            this.manager = manager;
            this.name = name;
            this.maxTextureSize = maxTextureSize;
            this.iconGridSize = iconGridSize;
            this.missing = missing;
            this.background = background;
            this.locations = locations;
            this.loaded = loaded;
            this.previous = previous;
        }
    }

    /**
     * Jobs prepared by tryStart and not yet swapped or cancelled; only the public entry methods
     * touch it, never the worker thread, so it has no lock.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    // карты, чья фоновая сборка была отменена
    private static final Map<TextureMap, Job> CANCELLED = new IdentityHashMap<>();
    // сборки текущей загрузки — для полосы прогресса
    private static final List<Job> CURRENT = new ArrayList<>();
    /**
     * Unbounded queue drained by the single worker thread; submit adds to it and the worker's loop
     * blocks on take.
     */
    private static final LinkedBlockingQueue<Runnable> QUEUE = new LinkedBlockingQueue<>();
    /**
     * Guarded by the class lock, since both submit and ensureWorker are static synchronized.
     */
    private static Thread worker;

    // общее время части A за всю загрузку, нс
    private static long partANanos;

    /**
     * Integer division truncates, so 1,999,999 ns of part A reports as 1 ms.
     */
    static long partAMillis() {
        return partANanos / 1000000L;
    }

    /**
     * Clearing CURRENT as well makes progress report 1.0 until startQueued adds the jobs of the
     * next load.
     */
    static void resetPartA() {
        partANanos = 0L;
        CURRENT.clear();
    }

    /**
     * Доля готовности сборок текущей загрузки в [0..1] — для полосы прогресса.
     *
     * до 0.80 — идёт чтение png;
     * 0.80 — png прочитаны, идёт упаковка;
     * 0.90 — упаковка закончена, ждёт подмены;
     * 1.00 — подменено.
     */
    static float progress() {
        // With no builds in the current load there is nothing to wait for, so the bar counts as
        // full.
        if (CURRENT.isEmpty()) return 1.0f;
        float sum = 0.0f;
        for (final Job job : CURRENT) {
            // The checks run from the last stage back to the first, so a job that is both done and
            // swapped counts as 1.0 rather than 0.90.
            if (job.swapped) sum += 1.0f;
            else if (job.done) sum += 0.90f;
            else if (job.loadedAt != 0L) sum += 0.80f;
            else {
                // Example: 200 background sprites with 50 read gives 0.80 * 50 / 200 = 0.20;
                // averaged with one swapped job, (1.0 + 0.20) / 2 = 0.60.
                final int total = job.background.size();
                // min keeps a job's share at or below 0.80 while reading, and an empty background
                // list jumps straight to 0.80 instead of dividing by zero.
                sum += total == 0 ? 0.80f : 0.80f * Math.min(job.read, total) / total;
            }
        }
        return sum / CURRENT.size();
    }

    /**
     * Вызывать вместо textureMap.refresh(manager). Возвращает false —
     * значит пусть отработает обычный синхронный refresh.
     */
    public static boolean tryStart(final Object map, final Object manager) {
        // The cancelled job for this map is removed before any other check, so its snapshot is
        // used at most once whichever path this call takes.
        final Job cancelled = map instanceof TextureMap ? CANCELLED.remove((TextureMap) map) : null;
        if (!(map instanceof TextureMap) || !(manager instanceof ResourceManager)) return false;
        // When background work is not allowed, the build is tried inline with several reader
        // threads, passing on the cancelled job's snapshot.
        if (!AsyncResourceReload.asyncAllowed()) return parallel((TextureMap) map, (ResourceManager) manager, cancelled);
        // Without every reflected member the background path cannot finish the swap, so the normal
        // refresh runs instead.
        if (!Hooks.check()) return false;

        final TextureMap textureMap = (TextureMap) map;
        final ResourceManager resourceManager = (ResourceManager) manager;
        // One-slot array used as an out-parameter: prepare sets it after registerIcons, and it
        // survives an exception so the warning can say whether icons were already registered.
        final boolean[] iconsRegistered = new boolean[1];
        final long t0 = System.nanoTime();
        try {
            final Job job = prepare(textureMap, resourceManager, cancelled, true, iconsRegistered);
            JOBS.add(job);
            // Only the synchronous part is added to the running total; the background part is
            // timed inside the job.
            partANanos += System.nanoTime() - t0;
            return true;
        } catch (final Throwable t) {
            partANanos += System.nanoTime() - t0;
            FMLLog.warning(
                    "[async] %s: не удалось уйти в фон (%s), сшиваю как обычно%s",
                    textureMap.field_94254_c,
                    t, iconsRegistered[0] ? " - заново с нуля" : "");
            return false;
        }
    }

    /**
     * Всё до фоновой загрузки: снимок состояния, регистрация иконок,
     * Pre-событие и синхронное чтение спрайтов, которые не читаются в фоне
     * (оставшиеся от прошлых сборок и подклассы TextureAtlasSprite).
     * Возвращает Job для фоновой стадии.
     */
    private static Job prepare(final TextureMap map, final ResourceManager manager,
            final Job cancelled, final boolean earlyPost, final boolean[] iconsRegistered) {
        // The time marks t0 to t6 split part A into the phases printed in the log at the end.
        final long t0 = System.nanoTime();
        final Map<String, TextureAtlasSprite> registered = Hooks.registered(map);
        // если прошлая сборка была отменена, берём её снимок
        final Map<String, TextureAtlasSprite> previous =
                cancelled != null ? cancelled.previous : new HashMap<>(registered);
        // спрайты прошлых сборок: их не переписываем и читаем синхронно
        final Set<TextureAtlasSprite> previousObjects =
                Collections.newSetFromMap(new IdentityHashMap<>());
        // Identity set of sprite objects that existed before this registerIcons call; any object
        // in registered afterwards that is not in it is treated as new.
        previousObjects.addAll(previous.values());
        previousObjects.addAll(registered.values());

        final long t1 = System.nanoTime();
        Hooks.registerIcons(map);
        // Set right after registration, so a failure from here on is reported as needing a rebuild
        // from scratch.
        iconsRegistered[0] = true; // откат после этого сшивает заново с нуля
        final long t2 = System.nanoTime();
        // The tile size is computed from the registered sprites and stored on the map before the
        // Pre event fires.
        final int iconGridSize = Hooks.standardTileSize(map, registered.values());
        Hooks.setIconGridSize(map, iconGridSize);
        final int maxTextureSize = Minecraft.func_71369_N();
        ForgeHooksClient.onTextureStitchedPre(map);
        final long t3 = System.nanoTime();
        final TextureAtlasSprite missing = Hooks.missing(map);

        final List<TextureAtlasSprite> background = new ArrayList<>();
        final List<TextureAtlasSprite> sync = new ArrayList<>();
        final Map<TextureAtlasSprite, ResourceLocation> locations = new IdentityHashMap<>();
        for (final Map.Entry<String, TextureAtlasSprite> entry : registered.entrySet()) {
            final TextureAtlasSprite sprite = entry.getValue();
            // Null entries get neither a location nor a load and are left out of both lists.
            if (sprite == null) continue;
            locations.put(sprite, Hooks.location(map, entry.getKey()));
            // A sprite object kept from an earlier build is not touched by func_94217_a; only new
            // objects get it, with the earlier sprite of the same name or, when there is none, the
            // missing sprite.
            final boolean reused = previousObjects.contains(sprite);
            if (!reused) {
                final TextureAtlasSprite before = previous.get(entry.getKey());
                sprite.func_94217_a(before != null ? before : missing);
            }
            // Reused sprites and any subclass of TextureAtlasSprite are loaded here on the calling
            // thread; only plain TextureAtlasSprite objects go to the background or parallel
            // readers.
            if (reused || sprite.getClass() != TextureAtlasSprite.class) sync.add(sprite);
            else background.add(sprite);
        }
        final long t4 = System.nanoTime();

        final List<TextureAtlasSprite> animated = Hooks.animated(map);
        final List<TextureAtlasSprite> loaded = new ArrayList<>();
        for (final TextureAtlasSprite sprite : sync) {
            // Reused sprites are taken out of the map's animated list before being loaded again;
            // finish clears and rebuilds that list anyway.
            if (previousObjects.contains(sprite)) animated.remove(sprite);
            // A sprite whose load fails is left out of loaded, so it is never packed and finish
            // later gives it the missing sprite.
            if (loadOne(sprite, manager, locations.get(sprite))) loaded.add(sprite);
        }
        final long t5 = System.nanoTime();

        // ранний Post — до запуска фоновой стадии
        if (earlyPost) ForgeHooksClient.onTextureStitchedPost(map);

        // In the background path the Post event has just fired here and fires again in finish; the
        // parallel path passes earlyPost false, so Post fires only from finish.
        final long t6 = System.nanoTime();
        final Job job = new Job(map, manager, map.field_94254_c, maxTextureSize, iconGridSize,
                missing, background, locations, loaded, previous);
        AsyncLog.info(
                "[async] %s: в фон %d иконок, синхронно %d; часть A %d ms (registerIcons %d, tileSize+Pre %d, copyFrom+location %d, синхронные спрайты %d, ранний Post %d ms)",
                map.field_94254_c, background.size(), sync.size(), (t6 - t0) / 1000000L,
                (t2 - t1) / 1000000L, (t3 - t2) / 1000000L, (t4 - t3) / 1000000L, (t5 - t4) / 1000000L,
                (t6 - t5) / 1000000L);

        return job;
    }

    /**
     * Параллельная сборка в вызывающем потоке, когда фон не разрешён:
     * png читают несколько потоков, прогресс двигает только вызывающий.
     */
    private static final int PARALLEL_THREADS =
            Math.min(8, Runtime.getRuntime().availableProcessors() - 1);

    // одна неудачная параллельная сборка отключает параллельный режим до перезапуска
    private static volatile boolean parallelDisabled;

    /**
     * Runs prepare, reading, packing and swap on the calling thread, with helper threads used only
     * for reading PNGs. It declines when fewer than two reader threads are available, after an
     * earlier parallel failure, or when hooks are missing.
     */
    private static boolean parallel(final TextureMap map, final ResourceManager manager,
            final Job cancelled) {
        // PARALLEL_THREADS is processors minus one, capped at 8, so a 4-core machine gets 3; a
        // 2-core machine gets 1 and always falls back.
        if (PARALLEL_THREADS < 2 || parallelDisabled || AsyncResourceReload.isDisabled() || !Hooks.check()) {
            return false;
        }

        final boolean[] iconsRegistered = new boolean[1];
        try {
            final Job job = prepare(map, manager, cancelled, false, iconsRegistered);
            // Marked as taken so the job has the same flags a worker-run job would have.
            job.taken = true;
            loadParallel(job);
            // Timestamps and flags are set in the same order as in work, so progress moves through
            // 0.80, 0.90 and 1.0 as each stage ends.
            job.loadedAt = System.nanoTime();
            BootSplash.stitching(map.field_94254_c);
            stitch(job);
            job.stitchedAt = System.nanoTime();
            job.done = true;
            // The job never enters JOBS, so it is swapped here directly instead of through
            // finishAll.
            finish(job);
            job.swapped = true;
            return true;
        } catch (final Throwable t) {
            // One failure turns the parallel mode off for the rest of the process; the caller then
            // runs the normal refresh.
            parallelDisabled = true;
            FMLLog.log(Level.WARNING, t,
                    "[boot] %s: параллельная сборка не удалась, сшиваю как обычно%s, параллельный режим выключен до перезапуска",
                    map.field_94254_c, iconsRegistered[0] ? " - заново с нуля" : "");
            return false;
        }
    }

    /**
     * Shares the sprite list among the calling thread and up to workers - 1 helper threads, each
     * claiming the next index from an atomic counter so every sprite is read exactly once. Returns
     * the thread count used.
     */
    private static int loadParallel(final Job job) throws Throwable {
        final List<TextureAtlasSprite> sprites = job.background;
        final int total = sprites.size();
        // One slot per index, each written only by the thread that claimed that index, and read
        // after all helpers are joined; this keeps job.loaded in the original sprite order.
        final boolean[] loaded = new boolean[total];
        final AtomicInteger next = new AtomicInteger();
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        // Captured so the task can tell whether it is running on the calling thread, which alone
        // updates the boot splash.
        final Thread caller = Thread.currentThread();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                for (;;) {
                    // After the first failure every thread stops claiming new sprites; those
                    // already in progress finish.
                    if (failure.get() != null) return;
                    // getAndIncrement gives each index to one thread; indices past total end that
                    // thread's loop.
                    final int i = next.getAndIncrement();
                    if (i >= total) return;
                    final TextureAtlasSprite sprite = sprites.get(i);
                    try {
                        loaded[i] = AsyncAtlas.loadOne(sprite, job.manager,
                                job.locations.get(sprite));
                        // прогресс двигает только вызывающий поток
                        if (Thread.currentThread() == caller) {
                            BootSplash.atlas(job.name, i, total);
                        }
                    } catch (final Throwable t) {
                        // compareAndSet keeps the first failure; later ones are dropped.
                        failure.compareAndSet(null, t);
                    }
                }
            }
        };

        // About one thread per 64 sprites, capped at PARALLEL_THREADS and at least 1: 640 sprites
        // with a cap of 7 gives min(7, 10) = 7 threads, while 100 sprites gives 100 / 64 = 1, so
        // no helpers are started.
        final int workers = Math.max(1, Math.min(PARALLEL_THREADS, total / 64));
        final Thread[] helpers = new Thread[workers - 1];
        for (int i = 0; i < helpers.length; i++) {
            helpers[i] = new Thread(task, "RPGF-AtlasLoad-" + (i + 1));
            // Daemon helpers cannot keep the process alive if the caller stops waiting.
            helpers[i].setDaemon(true);
            helpers[i].start();
        }

        final Thread[] all = new Thread[helpers.length + 1];
        System.arraycopy(helpers, 0, all, 0, helpers.length);
        // The calling thread is also a reader, so the sampler watches it together with the
        // helpers.
        all[helpers.length] = Thread.currentThread();
        // сэмплер контенции — только на больших атласах
        final ContentionSampler sampler = total >= 1000
                ? ContentionSampler.start(job.name, all) : null;

        // The caller reads sprites too, and returns only when the shared index runs out or a
        // failure is seen.
        task.run();
        // Joining every helper before reading loaded or failure makes their writes visible to this
        // thread.
        for (Thread helper : helpers) helper.join();
        if (sampler != null) sampler.finish();
        // The first failure is rethrown after all threads stop, so parallel can turn the mode off.
        if (failure.get() != null) throw failure.get();

        for (int i = 0; i < total; i++) {
            if (loaded[i]) job.loaded.add(sprites.get(i));
        }
        // The counter is set once at the end; during reading only the splash moves.
        job.read = total;
        return workers;
    }

    /**
     * Упаковка прочитанных иконок вместе с missing в один Stitcher.
     */
    private static void stitch(final Job job) {
        // The Stitcher is given the maximum texture size for both sides; a pack that does not fit
        // fails inside func_94305_f and lands in job.failure or the parallel catch.
        final Stitcher stitcher = new Stitcher(job.maxTextureSize, job.maxTextureSize, true);
        // The minimum tile size is set from the grid size prepare stored on the map.
        Hooks.setMinTileDimension(stitcher, job.iconGridSize);
        for (final TextureAtlasSprite sprite : job.loaded) stitcher.func_110934_a(sprite);
        // The missing sprite is always added after the loaded ones, so it has a slot even when
        // every load failed.
        stitcher.func_110934_a(job.missing);
        stitcher.func_94305_f();
        // Published only after packing finishes; finish reads it after the done flag, which is set
        // later.
        job.stitcher = stitcher;
    }

    /**
     * Поставить в очередь фонового потока ещё не запущенные сборки.
     * Уже помеченные job.queued пропускаются.
     */
    public static void startQueued() {
        // Jobs not yet started are first added to CURRENT without duplicates, so progress covers
        // every build of this load, including ones finishAll starts.
        for (final Job job : JOBS) {
            if (!job.queued && !CURRENT.contains(job)) CURRENT.add(job);
        }
        for (final Job job : JOBS) {
            // queued is touched only on the calling thread here, so each job is submitted once
            // even when this method runs several times.
            if (job.queued) continue;
            job.queued = true;
            final Job queued = job;
            // The copy into a final local is what the anonymous Runnable captures.
            submit(new Runnable() {
                @Override public void run() { AsyncAtlas.work(queued); }
            });
            AsyncLog.info("[async] %s: фон запущен через %d ms после части A",
                    job.name, (System.nanoTime() - job.started) / 1000000L);
        }
    }

    /**
     * Loads one sprite and reports whether it succeeded. A RuntimeException (logged as unreadable
     * animation metadata) or an IOException (logged as a missing texture) is reported through
     * func_98236_b and yields false; any other Throwable reaches the caller.
     */
    private static boolean loadOne(final TextureAtlasSprite sprite, final ResourceManager manager,
            final ResourceLocation location) {
        try {
            sprite.load(manager, location);
            return true;
        } catch (final RuntimeException e) {
            Minecraft.func_71410_x().func_98033_al().func_98236_b(
                    String.format("Unable to parse animation metadata from %s: %s", location, e.getMessage()));
        } catch (final IOException e) {
            Minecraft.func_71410_x().func_98033_al().func_98236_b(
                    "Using missing texture, unable to load: " + location);
        }
        return false;
    }

    /** Поставить задачу в очередь фонового потока. */
    static synchronized void submit(final Runnable task) {
        // The worker is checked or restarted before the task is queued, so a queued task always
        // has a live thread to run it.
        ensureWorker();
        QUEUE.add(task);
    }

    /**
     * Creates the worker only when none exists or the earlier one has died; the class lock keeps
     * concurrent callers from starting two.
     */
    private static synchronized void ensureWorker() {
        if (worker != null && worker.isAlive()) return;

        worker = new Thread(new Runnable() {
            @Override public void run() {
                while (true) {
                    final Runnable job;
                    try {
                        // take blocks until a task arrives; an interrupt ends the thread, and the
                        // next submit starts a new one.
                        job = QUEUE.take();
                    } catch (final InterruptedException e) {
                        return;
                    }
                    try {
                        // A throwing task is logged and the loop moves on, so one failure does not
                        // stop later tasks.
                        job.run();
                    } catch (final Throwable t) {
                        FMLLog.log(Level.WARNING, t, "[async] фоновая задача упала");
                    }
                }
            }
        }, "RPGF-AsyncAtlas");
        worker.setDaemon(true);
        // Minimum priority keeps the background reading behind the main thread's work.
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * Background stage of one job: reads each background sprite, then packs. Any exception is kept
     * in job.failure, and done is always set under the job's lock so finishAll's wait wakes up.
     */
    private static void work(final Job job) {
        job.taken = true;
        final long begun = System.nanoTime();
        long lastReport = begun;
        int read = 0;
        try {
            for (final TextureAtlasSprite sprite : job.background) {
                // Cancellation is checked before each sprite, so a cancelled job stops at the next
                // sprite boundary; finally still sets done.
                if (job.cancelled) return; // отменено — не дочитываем
                if (loadOne(sprite, job.manager, job.locations.get(sprite))) job.loaded.add(sprite);
                read++;
                // Updated after every sprite so progress can report partial reading.
                job.read = read;

                final long now = System.nanoTime();
                // A progress line is logged at most every 5,000,000,000 ns, that is every 5
                // seconds.
                if (now - lastReport >= 5000000000L) {
                    lastReport = now;
                    AsyncLog.info("[async] %s: фон прочитал %d/%d png за %d ms",
                            job.name, read, job.background.size(), (now - begun) / 1000000L);
                }
            }
            job.read = read;
            // Setting loadedAt before packing is what lets cancelAll stop waiting once reading is
            // over.
            job.loadedAt = System.nanoTime();
            AsyncLog.info("[async] %s: фон прочитал все %d png за %d ms, упаковка...",
                    job.name, read, (job.loadedAt - begun) / 1000000L);
            // A job cancelled during reading skips packing; its stitcher stays null.
            if (job.cancelled) return;

            stitch(job);
            job.stitchedAt = System.nanoTime();
        } catch (final Throwable t) {
            job.failure = t;
        } finally {
            // при любом исходе — отметить готовность и разбудить ждущих
            synchronized (job) {
                // done is set and notifyAll is called while holding the job's monitor, the same
                // monitor finishAll waits on, so a waiter cannot miss the wake-up.
                job.done = true;
                job.notifyAll();
            }
        }
    }

    /**
     * True while any job is parked, whether or not its background stage has started.
     */
    public static boolean hasPending() {
        return !JOBS.isEmpty();
    }

    /**
     * True also when JOBS is empty.
     */
    public static boolean allDone() {
        for (final Job job : JOBS) if (!job.done) return false;
        return true;
    }

    /**
     * Отменить накопленные фоновые сборки. Для уже взятых в работу ждём,
     * пока закончится чтение png. Отменённые запоминаются для следующего
     * tryStart той же карты.
     */
    public static void cancelAll() {
        // Each parked job is cancelled; those the worker has already taken are waited on until
        // reading stops.
        for (final Job job : JOBS) {
            // состояние снимается до установки флага отмены
            final String state = job.done
                    ? "уже был готов" : job.loadedAt != 0L
                    ? "на упаковке" : job.taken ? "на чтении png" : "ещё не начат";
            // The state string is computed before this flag is set, so the log shows where the job
            // was when cancelled.
            job.cancelled = true;
            if (job.taken) {
                synchronized (job) {
                    // work notifies only when done, not when loadedAt is set, so the wait uses 2
                    // ms slices and checks both flags again each time.
                    while (!job.done && job.loadedAt == 0L) {
                        try {
                            job.wait(2);
                        } catch (final InterruptedException e) {
                            // An interrupt stops the waiting, and the flag is restored for the
                            // caller.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
            // Kept by map identity so the next tryStart for this map takes the snapshot from
            // before this job's registration.
            CANCELLED.put(job.map, job);
            AsyncLog.info("[async] %s: фон отменён (%s)", job.name, state);
        }
        // The list is emptied after every job is handled, so finishAll will not swap a cancelled
        // job.
        JOBS.clear();
    }

    /**
     * A negative budget means every parked job is swapped in one call.
     */
    public static void finishAll() {
        finishAll(-1L);
    }

    /**
     * Дождаться накопленных сборок и подменить атласы.
     *
     * @param budgetNanos <0 — подменить все; иначе — не больше одной за вызов
     * @return true, когда все сборки подменены
     */
    public static boolean finishAll(final long budgetNanos) {
        // Jobs not yet started are submitted first, otherwise the wait below would block for good.
        startQueued();
        while (!JOBS.isEmpty()) {
            // The job leaves JOBS before waiting and swapping, so a failed swap is not tried
            // again.
            final Job job = JOBS.remove(0);
            synchronized (job) {
                while (!job.done) {
                    try {
                        // Waits without a timeout under the monitor that work notifies; an
                        // interrupt ends the wait with the flag restored.
                        job.wait();
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            // finish rethrows a background failure, so a failed read or pack and a failed swap
            // both take the catch below.
            try {
                finish(job);
                job.swapped = true;
            } catch (final Throwable t) {
                FMLLog.log(Level.WARNING, t,
                        "[async] %s: подмена не удалась, сшиваю синхронно, фон выключен до перезапуска", job.name);
                // After a failed swap the background path is turned off and the map is rebuilt
                // synchronously with func_110571_b; swapped is still set so progress reaches 1.0.
                AsyncResourceReload.disable();
                job.map.func_110571_b(job.manager);
                job.swapped = true;
            }

            // Only the sign of budgetNanos is used: any value of zero or more swaps one job per
            // call and returns false while more remain.
            if (budgetNanos >= 0L && !JOBS.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Подмена атласа в главном потоке: выделение текстуры, загрузка
     * спрайтов, сетка иконок и Post-событие.
     */
    private static void finish(final Job job) throws Throwable {
        final long t0 = System.nanoTime();
        // A failure stored by the worker is rethrown before any map state changes.
        if (job.failure != null) throw job.failure;
        final TextureMap map = job.map;
        final Stitcher stitcher = job.stitcher;

        // The old uploaded sprites have their own textures deleted and both lists are emptied
        // before they are refilled from the new slots.
        final Map<String, TextureAtlasSprite> uploaded = Hooks.uploaded(map);
        final List<TextureAtlasSprite> animated = Hooks.animated(map);
        for (final TextureAtlasSprite stale : uploaded.values()) Hooks.deleteOwnTexture(stale);
        uploaded.clear();
        animated.clear();

        // Atlas width and height come from the packed Stitcher and are used for the texture, each
        // sprite's sheet size and the icon grid.
        final int width = stitcher.func_110935_a();
        final int height = stitcher.func_110936_b();
        TextureUtil.func_110991_a(map.func_110552_b(), width, height);
        // Mipmaps are used only when the reflected config says so and the map's field_94255_a is
        // zero.
        final boolean mipmaps = Hooks.useMipmaps() && map.field_94255_a == 0;
        Hooks.setupTexture(width, height, job.iconGridSize, mipmaps);
        // Read once before the loop, so every sprite is handled the same way.
        final boolean multiTexture = Hooks.multiTexture();
        final long tAlloc = System.nanoTime();

        // Starts as a copy of every registered sprite; each placed sprite removes its name, and
        // what remains was not packed.
        final Map<String, TextureAtlasSprite> unloaded = new HashMap<>(Hooks.registered(map));
        final List<?> slots = stitcher.func_94309_g();
        final long tSlots = System.nanoTime();

        long uploadNanos = 0L;
        for (final Object slotObject : slots) {
            final TextureAtlasSprite sprite = (TextureAtlasSprite) slotObject;
            final String name = sprite.func_94215_i();
            // Sprites are keyed by func_94215_i both here and in the uploaded map, so a sprite
            // whose name differs from its registration key stays in unloaded.
            unloaded.remove(name);
            uploaded.put(name, sprite);

            Hooks.setSheetSize(sprite, width, height);
            Hooks.setMipmapActive(sprite, mipmaps);
            final long tu = System.nanoTime();
            // Only the time spent in this call is summed into uploadNanos for the log.
            Hooks.uploadFrameTexture(sprite);
            uploadNanos += System.nanoTime() - tu;
            if (multiTexture) {
                Hooks.bindUploadOwnTexture(sprite);
                // After a sprite's own texture upload, the texture id from map.func_110552_b() is
                // bound again, the same id the atlas was set up with, so the next sprite's upload
                // runs with that id bound.
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, map.func_110552_b());
            }

            // Sprites for which func_130098_m is true go to the animated list; func_130103_l is
            // called on the rest.
            if (sprite.func_130098_m()) animated.add(sprite);
            else sprite.func_130103_l();
        }
        final long tLoop = System.nanoTime();

        // не попавшие в атлас спрайты получают missing
        for (final TextureAtlasSprite orphan : unloaded.values()) orphan.func_94217_a(job.missing);

        // The icon grid is updated after all sprites have their sheet size, and Post fires last.
        Hooks.updateIconGrid(map, width, height);
        final long tGrid = System.nanoTime();
        ForgeHooksClient.onTextureStitchedPost(map);
        final long now = System.nanoTime();
        AsyncLog.info(
                "[async] %s: в фоне png %d ms + упаковка %d ms, подмена в главном потоке %d ms (атлас %dx%d): allocate+setup %d, getStichSlots %d, цикл %d (из них upload спрайтов %d, mipmaps %s), iconGrid %d, Post %d",
                job.name, (job.loadedAt - job.started) / 1000000L, (job.stitchedAt - job.loadedAt) / 1000000L,
                (now - t0) / 1000000L, width, height, (tAlloc - t0) / 1000000L, (tSlots - tAlloc) / 1000000L,
                (tLoop - tSlots) / 1000000L, uploadNanos / 1000000L, mipmaps ? "да" : "нет",
                (tGrid - tLoop) / 1000000L, (now - tGrid) / 1000000L);
    }

    /**
     * Доступ через рефлексию к полям и методам {@link TextureMap},
     * {@link TextureAtlasSprite} и {@link Stitcher}, включая добавленные
     * OptiFine'ом. Если чего-то не найдено — сшивка в фоне выключается.
     */
    static final class Hooks {
        /**
         * Three states: null means not checked yet, then TRUE or FALSE cached for the rest of the
         * process.
         */
        private static Boolean ok;

        private static Field registered;
        private static Field uploaded;
        private static Field animated;
        private static Field missing;
        private static Field iconGridSize;
        private static Method registerIcons;
        private static Method standardTileSize;
        private static Method absoluteLocation;
        private static Method updateIconGrid;
        private static Field minTileDimension;
        private static Field sheetWidth;
        private static Field sheetHeight;
        private static Method setMipmapActive;
        private static Method uploadFrameTexture;
        private static Method deleteOwnTexture;
        private static Method bindUploadOwnTexture;
        private static Method isUseMipmaps;
        private static Method isMultiTexture;
        private static Method setupTexture;

        /**
         * Looks up every member once, under the class lock; if any lookup fails, all background
         * stitching stays off.
         */
        static synchronized boolean check() {
            if (ok != null) return ok;
            try {
                final Class<?> map = TextureMap.class;
                // Each lookup tries several candidate names in order, and for fields also requires
                // the declared type to match.
                registered = field(map, Map.class, "field_110574_e", "e", "mapRegisteredSprites");
                uploaded = field(map, Map.class, "field_94252_e", "f", "mapUploadedSprites");
                animated = field(map, List.class, "field_94258_i", "d", "listAnimatedSprites");
                missing = field(map, TextureAtlasSprite.class, "field_94249_f", "i", "missingImage");
                iconGridSize = field(map, int.class, "iconGridSize");
                registerIcons = method(map, new String[]{"func_110573_f", "f", "registerIcons"});
                // Methods are matched by name and exact parameter types, so an overload with
                // different parameters is not found.
                standardTileSize = method(map, new String[]{"getStandardTileSize"}, Collection.class);
                absoluteLocation = method(map, new String[]{"isAbsoluteLocation"}, ResourceLocation.class);
                updateIconGrid = method(map, new String[]{"updateIconGrid"}, int.class, int.class);
                minTileDimension = field(Stitcher.class, int.class, "minTileDimension");
                final Class<?> sprite = TextureAtlasSprite.class;
                sheetWidth = field(sprite, int.class, "sheetWidth");
                sheetHeight = field(sprite, int.class, "sheetHeight");
                setMipmapActive = method(sprite, new String[]{"setMipmapActive"}, boolean.class);
                uploadFrameTexture = method(sprite, new String[]{"uploadFrameTexture"});
                deleteOwnTexture = method(sprite, new String[]{"deleteOwnTexture"});
                bindUploadOwnTexture = method(sprite, new String[]{"bindUploadOwnTexture"});

                // These helper classes are looked up by name in the default package; if either is
                // absent, Class.forName throws and check returns false.
                final Class<?> config = Class.forName("Config");
                isUseMipmaps = method(config, new String[]{"isUseMipmaps"});
                isMultiTexture = method(config, new String[]{"isMultiTexture"});
                setupTexture = method(Class.forName("TextureUtils"), new String[]{"setupTexture"},
                        int.class, int.class, int.class, boolean.class);
                ok = Boolean.TRUE;
            } catch (final Throwable t) {
                FMLLog.warning("[async] сшивка в фоне выключена: OptiFine не той версии (%s)", t);
                ok = Boolean.FALSE;
            }
            return ok;
        }

        /**
         * Tries each name with getDeclaredField, which sees only fields declared on that class,
         * not inherited ones. A field with the right name but another type is skipped; when none
         * match, the exception names the first candidate.
         */
        private static Field field(final Class<?> type, final Class<?> expected, final String... names)
                throws NoSuchFieldException {
            for (final String name : names) {
                try {
                    final Field f = type.getDeclaredField(name);
                    if (f.getType() != expected) continue;
                    f.setAccessible(true);
                    return f;
                } catch (final NoSuchFieldException ignored) {
                }
            }
            // At least one name is always passed here; an empty names array would throw
            // ArrayIndexOutOfBoundsException instead.
            throw new NoSuchFieldException(type.getName() + "." + names[0]);
        }

        /**
         * Tries each name with the exact parameter list through getDeclaredMethod, so inherited
         * methods are not found. setAccessible is called on the first match.
         */
        private static Method method(final Class<?> type, final String[] names, final Class<?>... params)
                throws NoSuchMethodException {
            for (final String name : names) {
                try {
                    final Method m = type.getDeclaredMethod(name, params);
                    m.setAccessible(true);
                    return m;
                } catch (final NoSuchMethodException ignored) {
                }
            }
            // The error names the first candidate, as in field.
            throw new NoSuchMethodException(type.getName() + "." + names[0]);
        }

        /**
         * These casts are unchecked; a wrong element type would show only later, where the
         * elements are used.
         */
        @SuppressWarnings("unchecked")
        static Map<String, TextureAtlasSprite> registered(final TextureMap map) {
            return (Map<String, TextureAtlasSprite>) get(registered, map);
        }

        @SuppressWarnings("unchecked")
        static Map<String, TextureAtlasSprite> uploaded(final TextureMap map) {
            return (Map<String, TextureAtlasSprite>) get(uploaded, map);
        }

        @SuppressWarnings("unchecked")
        static List<TextureAtlasSprite> animated(final TextureMap map) {
            return (List<TextureAtlasSprite>) get(animated, map);
        }

        static TextureAtlasSprite missing(final TextureMap map) {
            return (TextureAtlasSprite) get(missing, map);
        }

        static void registerIcons(final TextureMap map) {
            call(registerIcons, map);
        }

        static int standardTileSize(final TextureMap map, final Collection<?> iconCollection) {
            return (int) call(standardTileSize, map, iconCollection);
        }

        static void setIconGridSize(final TextureMap map, final int size) {
            set(iconGridSize, map, size);
        }

        /**
         * The key becomes a location through func_110624_b and func_110623_a; if func_110623_a
         * gives p, the path is p.png when the map calls the location absolute, and otherwise
         * field_94254_c, a slash, then p.png.
         */
        static ResourceLocation location(final TextureMap map, final String key) {
            final ResourceLocation name = new ResourceLocation(key);
            if ((boolean) call(absoluteLocation, map, name)) {
                return new ResourceLocation(name.func_110624_b(), name.func_110623_a() + ".png");
            }
            return new ResourceLocation(name.func_110624_b(),
                    String.format("%s/%s%s", map.field_94254_c, name.func_110623_a(), ".png"));
        }

        static void updateIconGrid(final TextureMap map, final int width, final int height) {
            call(updateIconGrid, map, width, height);
        }

        static void setMinTileDimension(final Stitcher stitcher, final int size) {
            set(minTileDimension, stitcher, size);
        }

        static void setSheetSize(final TextureAtlasSprite sprite, final int width, final int height) {
            set(sheetWidth, sprite, width);
            set(sheetHeight, sprite, height);
        }

        static void setMipmapActive(final TextureAtlasSprite sprite, final boolean active) {
            call(setMipmapActive, sprite, active);
        }

        static void uploadFrameTexture(final TextureAtlasSprite sprite) {
            call(uploadFrameTexture, sprite);
        }

        static void deleteOwnTexture(final TextureAtlasSprite sprite) {
            call(deleteOwnTexture, sprite);
        }

        static void bindUploadOwnTexture(final TextureAtlasSprite sprite) {
            call(bindUploadOwnTexture, sprite);
        }

        /**
         * Static methods are invoked with a null target.
         */
        static boolean useMipmaps() {
            return (boolean) call(isUseMipmaps, null);
        }

        static boolean multiTexture() {
            return (boolean) call(isMultiTexture, null);
        }

        static void setupTexture(final int width, final int height, final int iconGridSize,
                final boolean mipmaps) {
            call(setupTexture, null, width, height, iconGridSize, mipmaps);
        }

        /**
         * Access is already granted by setAccessible in check, so IllegalAccessException is only
         * wrapped as unchecked.
         */
        private static Object get(final Field f, final Object target) {
            try {
                return f.get(target);
            } catch (final IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        private static void set(final Field f, final Object target, final Object value) {
            try {
                f.set(target, value);
            } catch (final IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Unwraps InvocationTargetException so callers see the invoked method's own
         * RuntimeException or Error; a checked cause, such as the IOException, is wrapped in
         * RuntimeException.
         */
        private static Object call(final Method m, final Object target, final Object... args) {
            try {
                return m.invoke(target, args);
            } catch (final InvocationTargetException e) {
                // исключение вызванного метода пробрасывается без обёртки, если это возможно
                final Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (final IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
