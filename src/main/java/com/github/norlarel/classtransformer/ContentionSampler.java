/*
 * Measures how a fixed set of threads contend. start snapshots each thread's cumulative blocked
 * and waited times and launches a daemon thread. Every 10 ms that thread turns each thread's
 * state, lock class and top frames into a text key and counts how often each key occurs. finish
 * stops the loop and logs the blocked and waited time accrued since the snapshot, plus the sample
 * count. It then logs up to twelve of the most frequent keys as percentages of all samples; while
 * SAMPLE is false, start returns null and nothing runs.
 */
package com.github.norlarel.classtransformer;

/**
 * Сэмплирует состояния заданных потоков и в конце пишет в лог суммарное время BLOCKED/WAITING
 * и самые частые стеки ожидания.
 */
final class ContentionSampler implements Runnable {
  private static final int FRAMES = 10;
  private final Thread[] threads;
  private final String what;
  /**
   * Counts per key are kept in one-element arrays, so a hit increments in place without putting
   * the map entry again.
   */
  private final java.util.Map<String, int[]> hits =
    new java.util.HashMap<String, int[]>();
  /**
   * Volatile so the sampler thread sees the stop request from finish.
   */
  private volatile boolean stop;
  private int samples;
  private Thread self;
  private final long[] blockedStart;
  private final long[] waitedStart;
  private final java.lang.management.ThreadMXBean mx =
    java.lang.management.ManagementFactory.getThreadMXBean();

  /**
   * Выключатель сэмплера: при false {@link #start} ничего не запускает и возвращает null.
   */
  private static final boolean SAMPLE = false;

  ContentionSampler(String what, Thread[] threads) {
    this.what = what;
    this.threads = threads;
    this.blockedStart = new long[threads.length];
    this.waitedStart = new long[threads.length];
  }

  static ContentionSampler start(String what, Thread[] threads) {
    if (!SAMPLE) {
      return null;
    }
    ContentionSampler s = new ContentionSampler(what, threads);
    for (int i = 0; i < threads.length; i++) {
      java.lang.management.ThreadInfo info = s.mx.getThreadInfo(threads[i].getId());
      s.blockedStart[i] = info == null ? 0 : info.getBlockedTime();
      s.waitedStart[i] = info == null ? 0 : info.getWaitedTime();
    }
    s.self = new Thread(s, "boot-sampler-" + what);
    s.self.setDaemon(true);
    s.self.start();
    return s;
  }

  @Override
  public void run() {
    while (!stop) {
      for (Thread t : threads) {
        java.lang.management.ThreadInfo info = mx.getThreadInfo(t.getId(), FRAMES);
        if (info == null) {
          continue;
        }
        StringBuilder key =
          new StringBuilder(info.getThreadState().toString());
        if (info.getLockName() != null) {
          // The regex strips a trailing @hex identity suffix, so java.lang.Object@1a2b and
          // java.lang.Object@3c4d fall into one key.
          key.append(" на ")
             .append(info.getLockName()
                         .replaceAll("@[0-9a-f]+$", ""));
        }
        for (StackTraceElement e : info.getStackTrace()) {
          key.append(" <- ")
             .append(e.getClassName())
             .append('.')
             .append(e.getMethodName());
        }
        String k = key.toString();
        int[] c = hits.get(k);
        if (c == null) {
          c = new int[1];
          hits.put(k, c);
        }
        c[0]++;
        // Counts one per thread observed, not per tick, so percentages are shares of thread
        // observations.
        samples++;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  void finish() {
    stop = true;
    try {
      // Waits at most one second for the loop to exit before reading its counters.
      self.join(1000);
    } catch (InterruptedException ignored) {
    }
    long blocked = 0, waited = 0;
    for (int i = 0; i < threads.length; i++) {
      java.lang.management.ThreadInfo info = mx.getThreadInfo(threads[i].getId());
      if (info == null) {
        continue;
      }
      // Only time accrued since start is counted, summed over all threads.
      blocked += info.getBlockedTime() - blockedStart[i];
      waited += info.getWaitedTime() - waitedStart[i];
    }
    cpw.mods.fml.common.FMLLog.info(
        "[boot] потоки %s: %d шт., суммарно BLOCKED %d ms, WAITING %d ms, "
            + "сэмплов %d",
      what,
      threads.length,
      blocked,
      waited,
      samples);
    java.util.List<java.util.Map.Entry<String, int[]>> list =
      new java.util.ArrayList<java.util.Map.Entry<String, int[]>>(hits.entrySet());
    java.util.Collections.sort(list, new java.util.Comparator<java.util.Map.Entry<String, int[]>>() {
      @Override
      public int compare(java.util.Map.Entry<String, int[]> a, java.util.Map.Entry<String, int[]> b) {
        return b.getValue()[0] - a.getValue()[0];
      }
    });
    for (int i = 0; i < list.size() && i < 12; i++) {
      int n = list.get(i).getValue()[0];
      // Integer percent: 37 hits out of 120 samples gives 3700 / 120 = 30%.
      cpw.mods.fml.common.FMLLog.info(
          "[boot]   %d%% %s", samples == 0 ? 0 : (n * 100) / samples, list.get(i).getKey());
    }
  }
}
