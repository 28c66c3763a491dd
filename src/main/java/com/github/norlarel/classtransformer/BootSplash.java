/*
 * Draws a white loading screen straight through OpenGL while the game and its mods load: a centred
 * logo, a progress bar and a status line. The public hooks (discover, mod, reloadStarted,
 * listener, atlas, stitching and pulse) each turn their event into a fraction of the bar and a
 * status text. They pass both to set, which only ever raises progress and then calls draw. draw
 * throttles frames and renders only on the thread first recorded by discover or mod. After any
 * throwable it stops rendering for good. finish stops all later drawing and deletes the logo and
 * text textures.
 */
package com.github.norlarel.classtransformer;

import org.lwjgl.opengl.GL11;

/**
 * Загрузочный экран, рисуемый напрямую через OpenGL/LWJGL во время загрузки модов и ресурсов:
 * логотип, полоса прогресса и строка состояния. Прогресс берём из событий FML и этапов сборки атласов.
 *
 * <p>Сам экран не может уронить игру: любой сбой отрисовки гасит сплеш, а загрузка идёт дальше.
 * Рисуем только из потока, который первым сообщил о прогрессе.
 */
public final class BootSplash {

    // Не чаще ~20 кадров в секунду, если перерисовка не вынуждена.
    private static final long FRAME_NANOS = 50_000_000L;

    /** Гаснет навсегда после {@link #finish()}. */
    private static volatile boolean active = true;
    /** Ставится после первого сбоя отрисовки — дальше не рисуем. */
    private static boolean failed;
    /** Рисовать можно только из этого потока. */
    private static Thread mainThread;
    /**
     * Nanosecond timestamp of the last frame draw started; draw compares it with FRAME_NANOS to
     * skip unforced frames.
     */
    private static long lastDraw;

    // Мониторинг стоимости сплеша: сколько он сам съел времени.
    private static int draws;
    /**
     * drawNanos sums the time of each successful frame, including Display.update; maxDrawNanos
     * keeps the longest single frame; updateNanos sums only the time inside Display.update.
     */
    private static long drawNanos;
    private static long maxDrawNanos;
    private static long updateNanos;

    // --- прогресс
    private static float progress;
    /**
     * set replaces this only with a non-null string, so it always holds the last reported status
     * and is never null when ensureText reads it.
     */
    private static String text = "Загрузка...";

    // --- GL-ресурсы ---
    /** Дескриптор текстуры логотипа; -1 — текстуры нет. */
    private static int logoTexture = -1;
    /**
     * Set once both logo sources have been tried, so a missing logo is looked up once rather than
     * on every frame.
     */
    private static boolean logoTried;

    /** Текстура с надписью прогресса; сам текст рисуем в Java2D. */
    private static int textTexture = -1;
    /**
     * textTexW and textTexH are the power-of-two size of the allocated text texture; textW and
     * textH are the real image size inside it, used to cut texture coordinates.
     */
    private static int textTexW;
    private static int textTexH;
    private static int textW;
    private static int textH;
    /**
     * What the text texture currently holds; ensureText compares against these two fields to skip
     * a re-upload.
     */
    private static String uploadedText;
    private static int uploadedFontPx;

    static {
        // Заранее прогреваем шрифты Java2D в фоне, чтобы первый кадр с текстом не ждал их загрузки.
        Thread warm = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The rendered image is thrown away, and any failure is swallowed because the
                    // real frame renders the text again.
                    BootSplash.renderText("Загрузка модов 0%", 20);
                } catch (Throwable ignored) {
                }
            }
        }, "RPGF-SplashFontWarmup");
        // A daemon thread does not keep the JVM alive if the warm-up is still running at exit.
        warm.setDaemon(true);
        warm.start();
    }

    private BootSplash() {
    }

    /** Найден кандидат в моды — поиск занимает первые 5% полосы. */
    public static void discover(Object candidateObj) {
        if (!active) {
            return;
        }
        // The first thread to report progress becomes the only one allowed to draw; calls from
        // other threads still update progress and text, but draw returns without rendering.
        if (mainThread == null) {
            mainThread = Thread.currentThread();
        }
        // discovered / (discovered + 30) approaches 1 but never reaches it, so discovery stays
        // under 5% without knowing the total: 30 candidates give 0.025 and 90 give 0.0375.
        discovered++;
        String name;
        try {
            // A wrong type, a null candidate or a failing lookup is caught and shown as "?".
            name = ((cpw.mods.fml.common.discovery.ModCandidate) candidateObj).getModContainer().getName();
        } catch (Throwable t) {
            name = "?";
        }
        set(0.05f * discovered / (discovered + 30f), "Поиск модов: " + name, false);
    }

    /** Очередной мод в фазе FML: полоса двигается внутри диапазона этой фазы. */
    public static void mod(Object event, Object container) {
        if (!active) {
            return;
        }
        if (mainThread == null) {
            mainThread = Thread.currentThread();
        }
        String ev = event == null ? "?" : event.getClass().getSimpleName();
        // A new event class starts a new phase and restarts the counter, so phaseIndex counts
        // calls within the current phase only.
        if (!ev.equals(phase)) {
            phase = ev;
            phaseIndex = 0;
        }
        phaseIndex++;
        String id;
        try {
            id = ((cpw.mods.fml.common.ModContainer) container).getName();
        } catch (Throwable t) {
            id = "?";
        }
        // Read from the loader once and cached; if the lookup fails, total is 0, within stays 0
        // and the text omits the "(i/n)" counter.
        int total = modCount();
        // Using phaseIndex - 1 puts the first mod at the phase start; with 40 mods, the 11th
        // FMLInitializationEvent call gives within 10/40 = 0.25 and progress 0.21 + 0.32 * 0.25 =
        // 0.29.
        float within = total > 0 ? Math.min(1f, (phaseIndex - 1) / (float) total) : 0f;
        float[] range = phaseRange(ev);
        // An event class without a range still updates phase and phaseIndex, but it changes
        // neither the bar nor the text and triggers no redraw.
        if (range == null) {
            return;
        }
        set(range[0] + (range[1] - range[0]) * within, phaseTitle(ev)
                + ": " + id + (total > 0 ? " (" + phaseIndex + "/" + total + ")" : ""), false);
    }

    /**
     * Старт перезагрузки ресурсов. Финальной считается перезагрузка после пост-инициализации
     * или завершения загрузки FML.
     */
    public static void reloadStarted() {
        if (!active) {
            return;
        }
        // Recomputed at every reload start from the last FML phase mod saw, so only a reload after
        // post-init or load-complete lets listener and atlas use the late part of the bar.
        finalReload = "FMLLoadCompleteEvent".equals(phase)
                || "FMLPostInitializationEvent".equals(phase);
        // A reload before any FML event, once a drawing thread is known, gets a forced 5% mark; a
        // reload during earlier phases leaves bar and text untouched.
        if (finalReload) {
            set(0.74f, "Загрузка ресурсов", true);
        } else if (mainThread != null && phase == null) {
            // Событий FML ещё не было.
            set(0.05f, "Подключение ресурсов модов", true);
        }
    }

    /** Прогресс финальной перезагрузки по очередному листенеру ресурсов. */
    public static void listener(Object listener) {
        if (!active || !finalReload) {
            return;
        }
        String name = listener == null ? "" : listener.getClass().getSimpleName();
        // Texture loading is reported at 0.74. After the bar reaches 0.97, and for sound or
        // language listeners, the status is generic. Any other listener is reported as model
        // loading; every case other than textures marks 0.97.
        if (name.contains("TextureManager")) {
            set(Math.max(progress, 0.74f), "Загрузка текстур", true);
        } else if (progress >= 0.97f || name.contains("Sound") || name.contains("Language")) {
            set(Math.max(progress, 0.97f), "Загрузка ресурсов", false);
        } else {
            set(Math.max(progress, 0.97f), "Загрузка моделей", false);
        }
    }

    private static int discovered;
    /**
     * -1 means the size has not been read yet; modCount() fills it on first use.
     */
    private static int modCount = -1;
    private static boolean finalReload;

    /**
     * Simple class name of the last FML event mod received; stays null until the first one, which
     * reloadStarted relies on.
     */
    private static String phase;
    private static int phaseIndex;

    /** Доля полосы прогресса, отведённая каждой фазе FML. */
    private static float[] phaseRange(String ev) {
        // Pre-init ends at 0.19 and init starts at 0.21; atlas and stitching fill that gap outside
        // the final reload. IMCEvent has zero width, so it holds the bar at 0.53.
        if ("FMLConstructionEvent".equals(ev)) {
            return new float[] { 0.05f, 0.09f };
        }
        if ("FMLPreInitializationEvent".equals(ev)) {
            return new float[] { 0.09f, 0.19f };
        }
        if ("FMLInitializationEvent".equals(ev)) {
            return new float[] { 0.21f, 0.53f };
        }
        if ("IMCEvent".equals(ev)) {
            return new float[] { 0.53f, 0.53f };
        }
        if ("FMLPostInitializationEvent".equals(ev)) {
            return new float[] { 0.53f, 0.72f };
        }
        if ("FMLLoadCompleteEvent".equals(ev)) {
            return new float[] { 0.72f, 0.74f };
        }
        return null;
    }

    /**
     * IMCEvent, FMLLoadCompleteEvent and unknown events fall through to the generic loading title.
     */
    private static String phaseTitle(String ev) {
        if ("FMLConstructionEvent".equals(ev)) {
            return "Подготовка модов";
        }
        if ("FMLPreInitializationEvent".equals(ev)) {
            return "Предзагрузка";
        }
        if ("FMLInitializationEvent".equals(ev)) {
            return "Инициализация";
        }
        if ("FMLPostInitializationEvent".equals(ev)) {
            return "Завершение загрузки";
        }
        return "Загрузка";
    }

    private static int modCount() {
        if (modCount < 0) {
            try {
                modCount = cpw.mods.fml.common.Loader.instance().getActiveModList().size();
            } catch (Throwable t) {
                modCount = 0;
            }
        }
        return modCount;
    }

    /** Прогресс загрузки спрайтов атласа; атлас предметов идёт после атласа блоков. */
    public static void atlas(String basePath, int loaded, int total) {
        // Calls from any thread but the drawing one are dropped entirely, so, unlike mod, they do
        // not move progress.
        if (!active || mainThread != Thread.currentThread()) {
            return;
        }
        // Loaded is clamped to the total, and a zero total counts as 0%.
        float f = total > 0 ? Math.min(1f, loaded / (float) total) : 0f;
        boolean items = basePath != null && basePath.contains("items");
        String what = items ? "Текстуры предметов" : "Текстуры блоков";
        final float p;
        // In the final reload, blocks fill 0.74..0.81 and items fill 0.84..0.93. For example,
        // items with 50 of 200 sprites give f = 0.25, p = 0.84 + 0.0225 = 0.8625 and the text
        // shows 25%.
        if (finalReload) {
            p = items ? 0.84f + 0.09f * f : 0.74f + 0.07f * f;
        } else {
            // Earlier loads use the 0.19..0.21 gap between the pre-init and init ranges.
            p = 0.19f + 0.02f * f;
        }
        set(p, what + " " + (int) (f * 100) + "%", false);
    }

    /** Сборка атласа начата — ставим статус и граничную отметку. */
    public static void stitching(String basePath) {
        if (!active || mainThread != Thread.currentThread()) {
            return;
        }
        boolean items = basePath != null && basePath.contains("items");
        // Each mark is the top of the matching range in atlas: 0.81 for blocks, 0.93 for items,
        // and 0.21 for early loads. The redraw is forced.
        final float p = finalReload ? (items ? 0.93f : 0.81f) : 0.21f;
        set(p, items ? "Сборка атласа предметов" : "Сборка атласа блоков", true);
    }

    /** Перерисовать кадр внутри длинной неделимой фазы. */
    public static void pulse() {
        if (!active || mainThread != Thread.currentThread()) {
            return;
        }
        // Unforced, so repeated pulses give at most one frame per FRAME_NANOS.
        draw(false);
    }

    /** Спрятать экран навсегда и освободить GL-ресурсы. */
    public static void finish() {
        if (!active) {
            return;
        }
        // Cleared before the textures are deleted, so every hook and draw becomes a no-op even if
        // deletion throws.
        active = false;
        try {
            // Only positive names are real textures; -1 marks absence.
            if (logoTexture > 0) {
                GL11.glDeleteTextures(logoTexture);
            }
            if (textTexture > 0) {
                GL11.glDeleteTextures(textTexture);
            }
        } catch (Throwable ignored) {
            // ошибки удаления текстур не важны
        }
        logoTexture = -1;
        textTexture = -1;
    }

    private static void set(float p, String t, boolean force) {
        // Прогресс может только вырастать: повторный вызов фазы не должен оттянуть полосу назад.
        if (p > progress) {
            // Clamped at 1 so the fill never exceeds the track width.
            progress = Math.min(1f, p);
        }
        // A null text keeps the previous status.
        if (t != null) {
            text = t;
        }
        draw(force);
    }

    // ==================== отрисовка ====================

    private static void draw(boolean force) {
        if (failed || !active || mainThread != Thread.currentThread()) {
            return;
        }
        long now = System.nanoTime();
        // Unforced calls 30 ms apart draw only every other time: 0 ms draws, 30 ms is skipped and
        // 60 ms draws.
        if (!force && now - lastDraw < FRAME_NANOS) {
            return;
        }
        lastDraw = now;
        try {
            render();
            // spent covers the GL drawing and Display.update inside render.
            long spent = System.nanoTime() - now;
            draws++;
            drawNanos += spent;
            if (spent > maxDrawNanos) {
                maxDrawNanos = spent;
            }
        } catch (Throwable t) {
            // Any throwable from GL, texture or image code sets failed permanently; nothing is
            // rethrown, so loading continues without the screen.
            failed = true;
            cpw.mods.fml.common.FMLLog.warning("[boot] экран загрузки выключен: %s", t);
        }
    }

    private static void render() {
        int w = org.lwjgl.opengl.Display.getWidth();
        int h = org.lwjgl.opengl.Display.getHeight();
        // A zero-sized display is skipped without calling Display.update.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Наибольший целый масштаб, при котором окно вмещает не меньше 320×240 масштабированных пикселей.
        int scale = 1;
        // For 1280×720: scale 2 passes (640×360) and scale 3 passes (426×240), but scale 4 gives
        // 320×180, so scale stays 3.
        while (w / (scale + 1) >= 320 && h / (scale + 1) >= 240) {
            scale++;
        }
        // All attributes and both matrices are pushed so the finally block can restore the game's
        // GL state.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        // Window-pixel projection with the origin at the top left and y pointing down.
        GL11.glOrtho(0, w, h, 0, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        try {
            GL11.glViewport(0, 0, w, h);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_FOG);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Белый фон.
            GL11.glClearColor(1f, 1f, 1f, 1f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

            // Логотип по центру окна.
            final int logoSize = 256 * scale;
            // The logo can be larger than the window: at 1280×720 with scale 3 it is 768 px, so ly
            // = -24.
            int lx = (w - logoSize) / 2;
            int ly = (h - logoSize) / 2;
            if (ensureLogo()) {
                GL11.glEnable(GL11.GL_TEXTURE_2D);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, logoTexture);
                GL11.glColor4f(1f, 1f, 1f, 1f);
                // u = v = 1 maps the whole logo texture.
                quad(lx, ly, logoSize, logoSize, 1f, 1f);
            }

            // Полоса прогресса в нижней части логотипа: серый трек + оранжевая заливка.
            int barW = Math.min(w - 40, 200 * scale);
            int barH = Math.max(4, 3 * scale);
            int bx = (w - barW) / 2;
            // The bar sits 40 scaled px above the logo bottom, but never lower than 12 scaled px
            // above the window bottom. At 1280×720 with scale 3: min(720 - 9 - 36, -24 + 768 -
            // 120) = 624.
            int by = Math.min(h - barH - 12 * scale, ly + logoSize - 40 * scale);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glColor4f(0.85f, 0.85f, 0.85f, 1f);
            // Texturing is off here, so the texture coordinates are unused zeros.
            quad(bx, by, barW, barH, 0f, 0f);
            GL11.glColor4f(0.94f, 0.49f, 0.20f, 1f);
            // The fill width is truncated toward zero, so tiny progress values draw nothing.
            quad(bx, by, (int) (barW * progress), barH, 0f, 0f);

            // Текст над полосой; размер шрифта растёт с масштабом в пределах 12..28 px.
            int fontPx = Math.max(12, Math.min(28, 8 * scale));
            if (ensureText(text, fontPx)) {
                GL11.glEnable(GL11.GL_TEXTURE_2D);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textTexture);
                GL11.glColor4f(1f, 1f, 1f, 1f);
                int tx = (w - textW) / 2;
                int ty = by - textH - 2 * scale;
                // The texture coordinates cut the real text area out of the larger power-of-two
                // texture.
                quad(tx, ty, textW, textH, (float) textW / textTexW, (float) textH / textTexH);
            }
        } finally {
            // Runs even when a GL call throws, before draw marks the failure.
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glPopAttrib();
        }
        long u = System.nanoTime();
        // Swaps buffers so the frame becomes visible; its cost is tracked apart from the drawing.
        org.lwjgl.opengl.Display.update();
        updateNanos += System.nanoTime() - u;
    }

    /**
     * Vertices run top-left, bottom-left, bottom-right, top-right; u and v scale the far texture
     * edge so only part of a texture can be mapped.
     */
    private static void quad(int x, int y, int w, int h, float u, float v) {
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0f, 0f); GL11.glVertex2f(x, y);
        GL11.glTexCoord2f(0f, v);  GL11.glVertex2f(x, y + h);
        GL11.glTexCoord2f(u, v);   GL11.glVertex2f(x + w, y + h);
        GL11.glTexCoord2f(u, 0f);  GL11.glVertex2f(x + w, y);
        GL11.glEnd();
    }

    // ==================== текстуры ====================

    private static boolean ensureLogo() {
        if (logoTexture > 0) {
            return true;
        }
        if (logoTried) {
            return false;
        }
        // Сначала через менеджер ресурсов игры, затем напрямую из ресурсов на класспасе.
        java.awt.image.BufferedImage img = null;
        try {
            // The stream is closed in the inner finally; any failure in the chain leaves img null
            // for the classpath fallback.
            java.io.InputStream in = net.minecraft.client.Minecraft.func_71410_x().func_110442_L()
                    .func_110536_a(new net.minecraft.util.ResourceLocation("textures/gui/title/mojang.png"))
                    .func_110527_b();
            try {
                // ImageIO.read returns null for an unreadable format, which also falls through to
                // the next source.
                img = javax.imageio.ImageIO.read(in);
            } finally {
                in.close();
            }
        } catch (Throwable ignored) {
            // дальше пробуем следующий источник
        }
        if (img == null) {
            try {
                java.io.InputStream in = BootSplash.class
                        .getResourceAsStream("/assets/minecraft/textures/gui/title/mojang.png");
                if (in != null) {
                    try {
                        img = javax.imageio.ImageIO.read(in);
                    } finally {
                        in.close();
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Marked as tried whatever the outcome, so a failed lookup is not repeated.
        logoTried = true;
        if (img == null) {
            return false;
        }
        // Uploaded at its own size with linear filtering; upload returns a fresh name because -1
        // is passed.
        logoTexture = upload(-1, img, img.getWidth(), img.getHeight(), true);
        return logoTexture > 0;
    }

    /** Текстура надписи перезаливается только при смене текста или размера шрифта. */
    private static boolean ensureText(String s, int fontPx) {
        // Fast path: the same text at the same font size is already on the GPU.
        if (textTexture > 0 && s.equals(uploadedText) && fontPx == uploadedFontPx) {
            return true;
        }
        java.awt.image.BufferedImage img = renderText(s, fontPx);
        textW = img.getWidth();
        textH = img.getHeight();
        // Power-of-two texture sizes; for example, a 150×19 image goes into a 256×32 texture.
        int texW = pow2(textW);
        int texH = pow2(textH);
        // The texture is reallocated only when the power-of-two size changes. Otherwise the old
        // allocation is overwritten in place, and stale pixels outside textW×textH are never
        // sampled.
        if (textTexture <= 0 || texW != textTexW || texH != textTexH) {
            if (textTexture > 0) {
                GL11.glDeleteTextures(textTexture);
            }
            textTexture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textTexture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            // A null buffer allocates storage without data; glTexSubImage2D fills it below.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, texW, texH, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
            textTexW = texW;
            textTexH = texH;
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textTexture);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, textW, textH,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba(img));
        uploadedText = s;
        uploadedFontPx = fontPx;
        return true;
    }

    private static java.awt.image.BufferedImage renderText(String s, int fontPx) {
        java.awt.Font font = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, fontPx);
        // Размер считаем на временном контексте графики, потом рисуем уже на картинке нужных размеров.
        java.awt.image.BufferedImage probe = new java.awt.image.BufferedImage(
                1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D pg = probe.createGraphics();
        pg.setFont(font);
        java.awt.FontMetrics fm = pg.getFontMetrics();
        // The width gets 4 px of padding to match the drawString x offset of 2, is capped at 2048
        // and is at least 1.
        int tw = Math.max(1, Math.min(2048, fm.stringWidth(s) + 4));
        // Two extra rows of height leave room for the baseline at ascent + 1.
        int th = fm.getHeight() + 2;
        pg.dispose();

        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
                tw, th, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        // Тёмно-серый текст.
        g.setColor(new java.awt.Color(64, 64, 64));
        g.drawString(s, 2, fm.getAscent() + 1);
        g.dispose();
        return img;
    }

    private static int upload(int texture, java.awt.image.BufferedImage img, int w, int h, boolean linear) {
        // Reuses a positive texture name; otherwise a new one is generated.
        int id = texture > 0 ? texture : GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        int filter = linear ? GL11.GL_LINEAR : GL11.GL_NEAREST;
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, w, h, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba(img));
        return id;
    }

    /** Пиксели в RGBA-байты, как ждёт GL (а не ARGB-int, иначе цвета перепутаются). */
    private static java.nio.ByteBuffer rgba(java.awt.image.BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
        java.nio.ByteBuffer buf = org.lwjgl.BufferUtils.createByteBuffer(w * h * 4);
        for (int p : argb) {
            // The bytes go in R, G, B, A order; >>> pulls alpha from the top byte, so 0x80FF0000
            // becomes FF 00 00 80.
            buf.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
        }
        // flip rewinds the buffer so GL reads from the start.
        buf.flip();
        return buf;
    }

    private static int pow2(int n) {
        // Smallest power of two not below n; n of 1 or less gives 1, and 150 gives 256.
        int p = 1;
        while (p < n) {
            p <<= 1;
        }
        return p;
    }
}
