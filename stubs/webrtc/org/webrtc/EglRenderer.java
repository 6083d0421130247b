// Stand-in for org.webrtc.EglRenderer: plain JVM, no EGL/GL thread. onFrame counts the frames it would render
// (after init, honouring pause and fps reduction) and serves each pending frame listener once with a Bitmap of
// the frame's rotated size times the listener's scale.
package org.webrtc;

import android.graphics.Bitmap;
import android.view.Surface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listeners get a blank ARGB_8888 Bitmap instead of the drawn frame, and the drawer passed to
 * addFrameListener is ignored. Mirror is only stored. Layout aspect ratio, EGL surfaces and
 * clearImage do nothing, and releaseEglSurface runs its callback at once on the calling thread.
 */
public class EglRenderer implements VideoSink {
  public interface FrameListener {
    void onFrame(Bitmap frame);
  }

  private static class FrameListenerAndParams {
    final FrameListener listener;
    final float scale;

    FrameListenerAndParams(FrameListener listener, float scale) {
      this.listener = listener;
      this.scale = scale;
    }
  }

  protected final String name;
  private final Object lock = new Object();
  private final List<FrameListenerAndParams> frameListeners = new ArrayList<>();
  private boolean initialized;
  private RendererCommon.GlDrawer drawer;
  private boolean mirror;
  private long minRenderPeriodNs;
  private long nextFrameTimeNs;
  private long framesRendered;

  public EglRenderer(String name) {
    this.name = name;
  }

  public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    synchronized (lock) {
      if (initialized) throw new IllegalStateException(name + "Already initialized");
      initialized = true;
      this.drawer = drawer;
      nextFrameTimeNs = 0;
    }
  }

  public void createEglSurface(Surface surface) {}

  public void releaseEglSurface(Runnable completionCallback) {
    completionCallback.run();
  }

  public void release() {
    RendererCommon.GlDrawer oldDrawer;
    synchronized (lock) {
      if (!initialized) return;
      initialized = false;
      oldDrawer = drawer;
      drawer = null;
      frameListeners.clear();
    }
    if (oldDrawer != null) oldDrawer.release();
  }

  public void setMirror(boolean mirror) {
    synchronized (lock) {
      this.mirror = mirror;
    }
  }

  public void setLayoutAspectRatio(float layoutAspectRatio) {}

  public void setFpsReduction(float fps) {
    synchronized (lock) {
      if (fps <= 0) {
        minRenderPeriodNs = Long.MAX_VALUE;
      } else {
        minRenderPeriodNs = (long) (1_000_000_000L / fps);
      }
      nextFrameTimeNs = System.nanoTime();
    }
  }

  public void disableFpsReduction() {
    setFpsReduction(Float.POSITIVE_INFINITY);
  }

  public void pauseVideo() {
    setFpsReduction(0);
  }

  public void addFrameListener(FrameListener listener, float scale) {
    addFrameListener(listener, scale, null);
  }

  public void addFrameListener(FrameListener listener, float scale, RendererCommon.GlDrawer drawerParam) {
    synchronized (lock) {
      frameListeners.add(new FrameListenerAndParams(listener, scale));
    }
  }

  public void removeFrameListener(FrameListener listener) {
    synchronized (lock) {
      Iterator<FrameListenerAndParams> iter = frameListeners.iterator();
      while (iter.hasNext()) {
        if (iter.next().listener == listener) iter.remove();
      }
    }
  }

  public void clearImage() {}

  @Override
  public void onFrame(VideoFrame frame) {
    List<FrameListenerAndParams> served;
    synchronized (lock) {
      if (!initialized) return;
      if (minRenderPeriodNs > 0) {
        long now = System.nanoTime();
        if (minRenderPeriodNs == Long.MAX_VALUE || now < nextFrameTimeNs) return;
        nextFrameTimeNs = Math.max(nextFrameTimeNs + minRenderPeriodNs, now);
      }
      framesRendered++;
      served = new ArrayList<>(frameListeners);
      frameListeners.clear();
    }
    for (FrameListenerAndParams params : served) {
      int width = (int) (params.scale * frame.getRotatedWidth());
      int height = (int) (params.scale * frame.getRotatedHeight());
      params.listener.onFrame(width == 0 || height == 0 ? null : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }
  }

  // ---- Stand-in test getters ----

  public long getFramesRendered() {
    synchronized (lock) {
      return framesRendered;
    }
  }

  public boolean isMirror() {
    synchronized (lock) {
      return mirror;
    }
  }
}
