// Stand-in for org.webrtc.EglRenderer: plain JVM, no EGL/GL thread. onFrame counts the frames it would render
// (after init, honouring pause and fps reduction), keeps the last frame size, and serves each pending frame
// listener once with a Bitmap of the frame's rotated size times the listener's scale.
package org.webrtc;

import android.graphics.Bitmap;
import android.view.Surface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EglRenderer implements VideoSink {
  public interface FrameListener {
    void onFrame(Bitmap frame);
  }

  private static class FrameListenerAndParams {
    final FrameListener listener;
    final float scale;
    final RendererCommon.GlDrawer drawer;

    FrameListenerAndParams(FrameListener listener, float scale, RendererCommon.GlDrawer drawer) {
      this.listener = listener;
      this.scale = scale;
      this.drawer = drawer;
    }
  }

  protected final String name;
  private final Object lock = new Object();
  private final List<FrameListenerAndParams> frameListeners = new ArrayList<>();
  private boolean initialized;
  private RendererCommon.GlDrawer drawer;
  private EglBase.Context sharedContext;
  private Surface surface;
  private boolean mirror;
  private float layoutAspectRatio;
  private long minRenderPeriodNs;
  private long nextFrameTimeNs;
  private long framesReceived;
  private long framesDropped;
  private long framesRendered;
  private int lastFrameWidth;
  private int lastFrameHeight;
  private int lastFrameRotation;

  public EglRenderer(String name) {
    this.name = name;
  }

  public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    synchronized (lock) {
      if (initialized) throw new IllegalStateException(name + "Already initialized");
      initialized = true;
      this.sharedContext = sharedContext;
      this.drawer = drawer;
      nextFrameTimeNs = 0;
    }
  }

  public void createEglSurface(Surface surface) {
    synchronized (lock) {
      this.surface = surface;
    }
  }

  public void releaseEglSurface(Runnable completionCallback) {
    synchronized (lock) {
      surface = null;
    }
    completionCallback.run();
  }

  public void release() {
    RendererCommon.GlDrawer oldDrawer;
    synchronized (lock) {
      if (!initialized) return;
      initialized = false;
      oldDrawer = drawer;
      drawer = null;
      surface = null;
      frameListeners.clear();
    }
    if (oldDrawer != null) oldDrawer.release();
  }

  public void setMirror(boolean mirror) {
    synchronized (lock) {
      this.mirror = mirror;
    }
  }

  public void setLayoutAspectRatio(float layoutAspectRatio) {
    synchronized (lock) {
      this.layoutAspectRatio = layoutAspectRatio;
    }
  }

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
      frameListeners.add(new FrameListenerAndParams(listener, scale, drawerParam));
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

  public void clearImage() {
    synchronized (lock) {
      lastFrameWidth = 0;
      lastFrameHeight = 0;
    }
  }

  @Override
  public void onFrame(VideoFrame frame) {
    List<FrameListenerAndParams> served;
    synchronized (lock) {
      framesReceived++;
      if (!initialized) return;
      if (minRenderPeriodNs > 0) {
        long now = System.nanoTime();
        if (minRenderPeriodNs == Long.MAX_VALUE || now < nextFrameTimeNs) {
          framesDropped++;
          return;
        }
        nextFrameTimeNs = Math.max(nextFrameTimeNs + minRenderPeriodNs, now);
      }
      framesRendered++;
      lastFrameWidth = frame.getRotatedWidth();
      lastFrameHeight = frame.getRotatedHeight();
      lastFrameRotation = frame.getRotation();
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

  public long getFramesReceived() {
    synchronized (lock) {
      return framesReceived;
    }
  }

  public long getFramesRendered() {
    synchronized (lock) {
      return framesRendered;
    }
  }

  public long getFramesDropped() {
    synchronized (lock) {
      return framesDropped;
    }
  }

  public int getLastFrameWidth() {
    synchronized (lock) {
      return lastFrameWidth;
    }
  }

  public int getLastFrameHeight() {
    synchronized (lock) {
      return lastFrameHeight;
    }
  }

  public int getLastFrameRotation() {
    synchronized (lock) {
      return lastFrameRotation;
    }
  }

  public boolean isMirror() {
    synchronized (lock) {
      return mirror;
    }
  }

  public float getLayoutAspectRatio() {
    synchronized (lock) {
      return layoutAspectRatio;
    }
  }

  public boolean isInitialized() {
    synchronized (lock) {
      return initialized;
    }
  }

  public boolean hasSurface() {
    synchronized (lock) {
      return surface != null;
    }
  }

  public int getPendingFrameListenerCount() {
    synchronized (lock) {
      return frameListeners.size();
    }
  }
}
