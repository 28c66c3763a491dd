/*
 * Moves loading of plain SimpleTexture objects off the main thread. tryDefer records a job,
 * startQueued hands pending jobs to AsyncAtlas.submit, read decodes each image into an int array
 * in the background, and upload later pushes the pixels to GL on the calling thread. All jobs
 * share the static JOBS list, and NOT_QUEUED holds those not yet submitted. Jobs deferred during a
 * resource reload are completed by finishAll, which blocks until each one is read. Jobs deferred
 * outside a reload are marked late and completed piecewise by drainLate under a time budget;
 * failed reads fall back to the texture manager's own synchronous call, and both paths log timing
 * summaries.
 */
package com.github.norlarel.classtransformer;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.resources.Resource;
import net.minecraft.client.resources.ResourceManager;
import net.minecraft.client.resources.data.TextureMetadataSection;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Не-атласные текстуры (SimpleTexture): чтение и декод в фоне, заливка в GL — в главном потоке.
 */
public final class AsyncTextures {

    /**
     * Only static state and methods, so no instances.
     */
    private AsyncTextures() {
    }

    /**
     * One deferred texture. The fields up to done are written by the background reader, and done
     * is volatile and written last, so a thread that sees done true also sees those earlier
     * writes. glNanos and the fields after it are touched only by the thread calling upload,
     * uploadSome, drainLate and finishAll.
     */
    private static final class Job {
        final TextureManager textures;
        final ResourceManager manager;
        final ResourceLocation location;
        final SimpleTexture texture;

        /**
         * ARGB pixels row by row, width*height entries. Null until a read succeeds, and null again
         * once upload releases it.
         */
        volatile int[] rgb;
        volatile int width;
        volatile int height;
        volatile boolean blur;
        volatile boolean clamp;
        /**
         * Set when reading throws or the format is not recognised; this or a null rgb sends the
         * job to the synchronous fallback.
         */
        volatile Throwable failure;
        volatile boolean done;
        /** нс: чтение+декод и getRGB; пишется из фона, читается после done */
        volatile long decodeNanos;
        volatile long rgbNanos;
        long glNanos;
        /** пиксели залиты в GL */
        boolean uploaded;
        /** залит в uploadSome (по тикам) */
        boolean inTick;
        /** отложен вне перезагрузки ресурсов */
        boolean late;
        /**
         * Set once uploadSome has run the fallback, so finishAll and later passes do not repeat
         * it.
         */
        boolean failedHandled;

        Job(TextureManager textures, ResourceManager manager, ResourceLocation location, SimpleTexture texture) {
            this.textures = textures;
            this.manager = manager;
            this.location = location;
            this.texture = texture;
        }
    }

    /**
     * Jobs not yet finalised, late or not, in deferral order; finishAll takes out the non-late
     * ones and drainLate clears whatever remains.
     */
    private static final List<Job> JOBS = new ArrayList<Job>();
    /** задания, ещё не отданные фоновому чтению */
    private static final List<Job> NOT_QUEUED = new ArrayList<Job>();

    /**
     * Checked by the background loop before each job; cancelAll sets it and startQueued resets it
     * for each new batch.
     */
    private static volatile boolean cancelled;
    /**
     * Wall time of the most recent completed background batch, reported by finishAll.
     */
    private static long readNanos;
    /** число вызовов drainLate до завершения поздних заданий (диагностика) */
    private static int lateTicks;

    /**
     * Откладывает загрузку SimpleTexture на фоновое чтение — во время перезагрузки ресурсов
     * либо, если разрешено, вне её (поздние задания).
     *
     * @param textureManager текущий TextureManager
     * @param location       ключ текстуры
     * @param texture        объект текстуры; откладывается только ровно SimpleTexture
     * @return true, если загрузка отложена
     */
    public static boolean tryDefer(Object textureManager, Object location, Object texture) {
        // During a reload every eligible texture is deferred; outside one, only when late textures
        // are allowed, and those jobs are marked late.
        boolean reloading = AsyncResourceReload.texturesReloading();
        boolean late = !reloading && AsyncResourceReload.lateTexturesAllowed();
        if (!reloading && !late) {
            return false;
        }
        // Exact class match, so subclasses of SimpleTexture are loaded the usual way, as are calls
        // with arguments of other types.
        if (texture == null || texture.getClass() != SimpleTexture.class
                || !(textureManager instanceof TextureManager)
                || !(location instanceof ResourceLocation)) {
            return false;
        }
        ResourceManager manager = Minecraft.func_71410_x().func_110442_L();
        if (manager == null) {
            return false;
        }
        TextureManager textures = (TextureManager) textureManager;
        ResourceLocation loc = (ResourceLocation) location;
        Job job = new Job(textures, manager, loc, (SimpleTexture) texture);
        job.late = late;
        if (late) {
            // объекта ещё нет в реестре: заливаем заглушку 1x1 и регистрируем его сами
            if (textures.func_110581_b(loc) != texture) {
                // The placeholder gives the texture id a valid 1x1 image with a single zero pixel
                // until the real pixels arrive; if registering the object throws, the deferral is
                // abandoned and false is returned.
                int id = job.texture.func_110552_b();
                TextureUtil.func_110991_a(id, 1, 1);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
                TextureUtil.func_110998_a(new int[]{0}, 1, 1, 0, 0, false, false);
                try {
                    AsyncResourceReload.textureObjects(textures).put(loc, texture);
                } catch (Throwable ignored) {
                    return false;
                }
            }
        }
        // The job is tracked at once but read only after the next startQueued call.
        JOBS.add(job);
        NOT_QUEUED.add(job);
        return true;
    }

    /** Отдаёт ещё не запущенные задания фоновому чтению */
    public static void startQueued() {
        if (NOT_QUEUED.isEmpty()) {
            return;
        }
        // Copying before clearing gives the background task its own list while further deferrals
        // go into NOT_QUEUED.
        final List<Job> batch = new ArrayList<Job>(NOT_QUEUED);
        NOT_QUEUED.clear();
        // Reset so a batch started after cancelAll runs; a cancelled batch stops before its next
        // job and skips the timing log.
        cancelled = false;
        AsyncAtlas.submit(new Runnable() {
            public void run() {
                long t0 = System.nanoTime();
                for (Job job : batch) {
                    if (cancelled) {
                        return;
                    }
                    read(job);
                }
                readNanos = System.nanoTime() - t0;
                AsyncLog.info(
                        "[async] не-атласные: %d текстур прочитано в фоне за %d ms",
                        batch.size(),
                        readNanos / 1000000L
                );
            }
        });
    }

    private static void read(Job job) {
        InputStream in = null;
        try {
            long t0 = System.nanoTime();
            // decodeNanos covers opening the resource stream and ImageIO decoding, not metadata.
            Resource resource = job.manager.func_110536_a(job.location);
            in = resource.func_110527_b();
            BufferedImage image = ImageIO.read(in);
            job.decodeNanos = System.nanoTime() - t0;
            // Metadata is optional; a broken section is logged and blur and clamp keep their
            // default false.
            if (resource.func_110528_c()) {
                try {
                    TextureMetadataSection meta =
                            (TextureMetadataSection) resource.func_110526_a("texture");
                    if (meta != null) {
                        job.blur = meta.func_110479_a();
                        job.clamp = meta.func_110480_b();
                    }
                } catch (RuntimeException e) {
                    Minecraft.func_71410_x().func_98033_al().func_98235_b(
                            "Failed reading metadata of: " + job.location,
                            e
                    );
                }
            }
            if (image == null) {
                // формат не распознан
                job.failure = new NullPointerException("ImageIO.read вернул null");
            } else {
                long t1 = System.nanoTime();
                int w = image.getWidth();
                int h = image.getHeight();
                // For example a 64x32 image gives 2048 entries, and getRGB fills them row by row
                // with a scan size of w.
                int[] rgb = new int[w * h];
                image.getRGB(0, 0, w, h, rgb, 0, w);
                job.width = w;
                job.height = h;
                job.rgb = rgb;
                job.rgbNanos = System.nanoTime() - t1;
            }
        } catch (Throwable t) {
            // Any Throwable becomes the job's failure instead of escaping the background task and
            // stopping the rest of the batch.
            job.failure = t;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
            // Set in finally, so a job that threw still counts as finished for allDone and for
            // finishAll's wait.
            job.done = true;
        }
    }

    /** Есть ли не-поздние задания */
    public static boolean hasPending() {
        // Late jobs are ignored, so only work tied to the current reload counts.
        for (Job job : JOBS) {
            if (!job.late) {
                return true;
            }
        }
        return false;
    }

    /** Завершено ли фоновое чтение всех не-поздних заданий */
    public static boolean allDone() {
        for (Job job : JOBS) {
            if (!job.late && !job.done) {
                return false;
            }
        }
        return true;
    }

    /** Отменяет фоновое чтение и сбрасывает все задания */
    public static void cancelAll() {
        // A read already in progress runs to its end; its result is dropped along with the list.
        cancelled = true;
        NOT_QUEUED.clear();
        if (!JOBS.isEmpty()) {
            AsyncLog.info(
                    "[async] не-атласные: %d отложенных текстур отменены",
                    JOBS.size()
            );
        }
        JOBS.clear();
    }

    private static void upload(Job job) {
        // Calls GL directly, so it needs the thread that owns the GL context. It sizes the texture
        // id's storage to width by height, binds it, and uploads rgb with the metadata's blur and
        // clamp.
        long t0 = System.nanoTime();
        int id = job.texture.func_110552_b();
        TextureUtil.func_110991_a(id, job.width, job.height);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        TextureUtil.func_110998_a(
                job.rgb, job.width, job.height, 0, 0, job.blur, job.clamp
        );
        // Frees the pixel array once GL has the data; uploaded makes every later pass skip the
        // job.
        job.rgb = null;
        job.uploaded = true;
        job.glNanos = System.nanoTime() - t0;
    }

    /**
     * Заливает прочитанные текстуры, пока не исчерпан бюджет времени
     */
    public static void uploadSome(long budgetNanos) {
        uploadSome(
                budgetNanos,
                false
        );
    }

    /**
     * The public overload passes false, so failed jobs wait for finishAll; drainLate passes true.
     */
    private static void uploadSome(long budgetNanos, boolean handleFailures) {
        if (JOBS.isEmpty()) {
            return;
        }
        long t0 = System.nanoTime();
        for (Job job : JOBS) {
            // Skipped jobs, including those still being read, are not charged against the budget.
            if (job.uploaded || job.failedHandled || !job.done) {
                continue;
            }
            if (job.failure != null || job.rgb == null) {
                if (!handleFailures) {
                    // упавшие без handleFailures оставляем finishAll
                    continue;
                }
                job.failedHandled = true;
                job.textures.func_110579_a(
                        job.location,
                        job.texture
                );
            } else {
                upload(job);
                job.inTick = true;
            }
            // The budget is checked only after a job is handled, so each call handles at least one
            // ready job even with a budget of zero. With a 2 ms budget and 1.5 ms uploads, the
            // first leaves 1.5 < 2 and the second reaches 3 ms and stops.
            if (System.nanoTime() - t0 >= budgetNanos) {
                return;
            }
        }
    }

    /**
     * Доливает поздние задания по бюджету; упавшие грузит синхронно штатным loadTexture.
     * Когда всё обработано — очищает список и пишет сводку.
     */
    public static void drainLate(long budgetNanos) {
        if (JOBS.isEmpty()) {
            return;
        }
        // Submits late jobs deferred since the previous call.
        startQueued();
        // Counts calls until the list drains; reset after the summary.
        lateTicks++;
        uploadSome(
                budgetNanos,
                true
        );
        // The summary waits until every job in the list is uploaded or handled by the fallback;
        // otherwise the next call carries on.
        for (Job job : JOBS) {
            if (!job.uploaded && !job.failedHandled) {
                return;
            }
        }
        List<Job> jobs = new ArrayList<Job>(JOBS);
        JOBS.clear();
        int failed = 0;
        long gl = 0L;
        long bg = 0L;
        for (Job job : jobs) {
            gl += job.glNanos;
            // Background time per job is decode plus getRGB; readNanos is not used here.
            bg += job.decodeNanos + job.rgbNanos;
            if (job.failedHandled) {
                failed++;
            }
        }
        AsyncLog.info(
                "[async] не-атласные после подмены (отложенные слушатели): %d текстур, фон %d ms, "
                        + "GL %d ms за %d тиков, синхронно повторно %d",
                jobs.size(),
                bg / 1000000L,
                gl / 1000000L,
                lateTicks,
                failed
        );
        logTop(
                jobs,
                3
        );
        lateTicks = 0;
    }

    private static void logTop(List<Job> jobs, int count) {
        // Sorts a copy, so the caller's order is kept.
        List<Job> top = new ArrayList<Job>(jobs);
        Collections.sort(
                top,
                new Comparator<Job>() {
                    public int compare(Job a, Job b) {
                        // Descending by GL time: a job with 5 ms sorts before one with 2 ms.
                        return a.glNanos < b.glNanos
                                ? 1
                                : (a.glNanos > b.glNanos ? -1 : 0);
                    }
                }
        );
        StringBuilder sb = new StringBuilder(
                "[async] не-атласные, топ-" + count + " по GL (GL / getRGB / декод ms, размер, location):"
        );
        // Logs count entries, or fewer when the list is shorter.
        for (int i = 0; i < top.size() && i < count; i++) {
            Job job = top.get(i);
            sb.append(
                    String.format(
                            "\n    %.1f / %.1f / %.1f  %dx%d  %s%s",
                            job.glNanos / 1e6,
                            job.rgbNanos / 1e6,
                            job.decodeNanos / 1e6,
                            job.width,
                            job.height,
                            job.location,
                            job.failure != null
                                    ? "  (ошибка чтения, синхронно)"
                                    : (job.inTick ? "  (в тике)" : "")
                    )
            );
        }
        AsyncLog.info(
                "%s",
                sb
        );
    }

    /**
     * Конец перезагрузки: дожидается чтения всех не-поздних заданий и заливает оставшиеся,
     * упавшие грузит синхронно штатным loadTexture
     */
    public static void finishAll() {
        // Submits anything still queued; otherwise the wait below could poll a job that was never
        // handed to the reader.
        startQueued();
        List<Job> jobs = new ArrayList<Job>();
        Iterator<Job> it = JOBS.iterator();
        // Late jobs stay in JOBS for drainLate; non-late ones move to the local list.
        while (it.hasNext()) {
            Job j = it.next();
            // поздние доливает drainLate
            if (!j.late) {
                jobs.add(j);
                it.remove();
            }
        }
        if (jobs.isEmpty()) {
            return;
        }
        long t0 = System.nanoTime();

        int uploadedInTicks = 0;
        int failed = 0;
        for (Job job : jobs) {
            // Polls every millisecond. On interrupt it restores the flag and stops waiting for
            // this job only, then treats it by its current fields.
            while (!job.done) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Already uploaded by uploadSome during ticks; only counted.
            if (job.uploaded) {
                uploadedInTicks++;
                continue;
            }
            if (job.failedHandled) {
                failed++;
                continue;
            }
            if (job.failure != null || job.rgb == null) {
                // фоновое чтение не удалось — грузим синхронно
                failed++;
                job.textures.func_110579_a(
                        job.location,
                        job.texture
                );
                continue;
            }
            upload(job);
        }
        // Covers the waiting plus the uploads and fallbacks done in this call.
        long finishMs = (System.nanoTime() - t0) / 1000000L;

        long decode = 0L;
        long rgb = 0L;
        long gl = 0L;
        long glTicks = 0L;
        long pixels = 0L;
        for (Job job : jobs) {
            decode += job.decodeNanos;
            rgb += job.rgbNanos;
            gl += job.glNanos;
            if (job.inTick) {
                glTicks += job.glNanos;
            }
            // The long cast keeps the product from overflowing int for very large images.
            pixels += (long) job.width * job.height;
        }
        // The count uploaded at swap time is total minus tick uploads minus failures; for example
        // 40 jobs, 25 in ticks and 2 failed gives 13.
        AsyncLog.info(
                "[async] не-атласные: %d текстур, %d Мпикс; фон %d ms (декод %d + getRGB %d); "
                        + "GL всего %d ms, из них по тикам %d ms (%d текстур), при подмене %d ms (%d текстур); "
                        + "синхронно повторно %d",
                jobs.size(),
                pixels / 1000000L,
                readNanos / 1000000L,
                decode / 1000000L,
                rgb / 1000000L,
                gl / 1000000L,
                glTicks / 1000000L,
                uploadedInTicks,
                finishMs,
                jobs.size() - uploadedInTicks - failed,
                failed
        );
        // Top five by GL time, against three in drainLate.
        logTop(
                jobs,
                5
        );
    }
}
