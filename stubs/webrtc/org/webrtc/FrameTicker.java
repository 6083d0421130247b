// Internal helper of the plain JVM org.webrtc stand-in (no WebRTC class of this name): one daemon thread
// that runs posted tasks in order plus at most one repeating frame task; stopped by shutdown().
package org.webrtc;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class FrameTicker {
  private final ScheduledThreadPoolExecutor executor;
  private final String name;
  private volatile Thread thread;
  private ScheduledFuture<?> ticks;

  FrameTicker(String name) {
    this.name = name;
    executor = new ScheduledThreadPoolExecutor(1, runnable -> {
      Thread t = new Thread(runnable, name);
      t.setDaemon(true);
      thread = t;
      return t;
    });
    executor.setRemoveOnCancelPolicy(true);
  }

  void post(Runnable task) {
    try {
      executor.execute(guard(task));
    } catch (RejectedExecutionException afterShutdown) {
      // Posted after shutdown: dropped, like a post to a quit Looper.
    }
  }

  synchronized void startTicks(int fps, Runnable task) {
    stopTicks();
    long periodNs = 1_000_000_000L / Math.max(1, fps);
    try {
      ticks = executor.scheduleAtFixedRate(guard(task), periodNs, periodNs, TimeUnit.NANOSECONDS);
    } catch (RejectedExecutionException afterShutdown) {
      ticks = null;
    }
  }

  synchronized void stopTicks() {
    if (ticks != null) ticks.cancel(false);
    ticks = null;
  }

  boolean isCurrentThread() {
    return Thread.currentThread() == thread;
  }

  /** Stops the ticks, lets already posted tasks run, and waits (at most 2 s) for the thread to end. */
  void shutdown() {
    stopTicks();
    executor.shutdown();
    if (isCurrentThread()) return;
    try {
      executor.awaitTermination(2, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private Runnable guard(Runnable task) {
    return () -> {
      try {
        task.run();
      } catch (Throwable e) {
        Logging.e(name, "Task failed: " + e, e);
      }
    };
  }
}
