// Stand-in for org.webrtc.SurfaceTextureHelper: plain JVM, no EGL/SurfaceTexture; owns a daemon HandlerThread.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
  private final HandlerThread thread;
  private final Handler handler;
  private volatile boolean disposed;

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    // The shared EGL context is ignored; the real helper also creates EGL and a texture.
    HandlerThread thread = new HandlerThread(threadName);
    thread.setDaemon(true);
    thread.start();
    return new SurfaceTextureHelper(thread, new Handler(thread.getLooper()));
  }

  private SurfaceTextureHelper(HandlerThread thread, Handler handler) {
    this.thread = thread;
    this.handler = handler;
  }

  public Handler getHandler() {
    return handler;
  }

  public void dispose() {
    if (disposed) return;
    disposed = true;
    thread.quit();
  }
}
