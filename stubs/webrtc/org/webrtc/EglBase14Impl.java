// Stand-in for org.webrtc.EglBase14Impl: plain JVM, no EGL; hands out a unique context handle.
package org.webrtc;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Handles come from a counter, not EGL; release only sets a flag.
 */
class EglBase14Impl implements EglBase {
  private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

  private final EglBase.Context context;
  final EglBase.Context sharedContext;
  final int[] configAttributes;
  private volatile boolean released;

  EglBase14Impl(EglBase.Context sharedContext, int[] configAttributes) {
    this.sharedContext = sharedContext;
    this.configAttributes = configAttributes;
    final long handle = NEXT_HANDLE.getAndIncrement();
    this.context = () -> handle;
  }

  @Override
  public EglBase.Context getEglBaseContext() {
    return context;
  }

  @Override
  public void release() {
    released = true;
  }
}
