// Stand-in for org.webrtc.SurfaceViewRenderer: a real android.view.SurfaceView, no EGL; frames go to an
// internal EglRenderer stand-in, with onFirstFrameRendered / onFrameResolutionChanged reported to the init events.
package org.webrtc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.concurrent.CountDownLatch;

public class SurfaceViewRenderer extends SurfaceView
    implements SurfaceHolder.Callback, VideoSink, RendererCommon.RendererEvents {
  private final String resourceName;
  private final RendererCommon.VideoLayoutMeasure videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
  private final EglRenderer eglRenderer;
  private final Object layoutLock = new Object();
  private RendererCommon.RendererEvents rendererEvents;
  private boolean isFirstFrameRendered;
  private boolean isRenderingPaused;
  private int rotatedFrameWidth;
  private int rotatedFrameHeight;
  private int frameRotation;
  private boolean enableFixedSize;
  private int surfaceWidth;
  private int surfaceHeight;

  public SurfaceViewRenderer(Context context) {
    super(context);
    this.resourceName = getResourceName();
    eglRenderer = new EglRenderer(resourceName);
    getHolder().addCallback(this);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.resourceName = getResourceName();
    eglRenderer = new EglRenderer(resourceName);
    getHolder().addCallback(this);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
      int[] configAttributes, RendererCommon.GlDrawer drawer) {
    ThreadUtils.checkIsOnMainThread();
    synchronized (layoutLock) {
      this.rendererEvents = rendererEvents;
      isFirstFrameRendered = false;
      rotatedFrameWidth = 0;
      rotatedFrameHeight = 0;
      frameRotation = 0;
    }
    // Unlike the real class, which passes itself to the renderer so that the renderer reports
    // first-frame and resolution events, this stub gives the renderer no events listener; instead,
    // onFrame detects both events itself before it hands each frame on.
    eglRenderer.init(sharedContext, configAttributes, drawer);
  }

  public void release() {
    eglRenderer.release();
  }

  public void addFrameListener(EglRenderer.FrameListener listener, float scale, RendererCommon.GlDrawer drawerParam) {
    eglRenderer.addFrameListener(listener, scale, drawerParam);
  }

  public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
    eglRenderer.addFrameListener(listener, scale);
  }

  public void removeFrameListener(EglRenderer.FrameListener listener) {
    eglRenderer.removeFrameListener(listener);
  }

  public void setEnableHardwareScaler(boolean enabled) {
    ThreadUtils.checkIsOnMainThread();
    enableFixedSize = enabled;
    updateSurfaceSize();
  }

  public void setMirror(boolean mirror) {
    eglRenderer.setMirror(mirror);
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    ThreadUtils.checkIsOnMainThread();
    videoLayoutMeasure.setScalingType(scalingType);
    requestLayout();
  }

  public void setScalingType(RendererCommon.ScalingType scalingTypeMatchOrientation,
      RendererCommon.ScalingType scalingTypeMismatchOrientation) {
    ThreadUtils.checkIsOnMainThread();
    videoLayoutMeasure.setScalingType(scalingTypeMatchOrientation, scalingTypeMismatchOrientation);
    requestLayout();
  }

  public void setFpsReduction(float fps) {
    synchronized (layoutLock) {
      isRenderingPaused = fps == 0f;
    }
    eglRenderer.setFpsReduction(fps);
  }

  public void disableFpsReduction() {
    synchronized (layoutLock) {
      isRenderingPaused = false;
    }
    eglRenderer.disableFpsReduction();
  }

  public void pauseVideo() {
    synchronized (layoutLock) {
      isRenderingPaused = true;
    }
    eglRenderer.pauseVideo();
  }

  @Override
  public void onFrame(VideoFrame frame) {
    updateFrameDimensionsAndReportEvents(frame);
    eglRenderer.onFrame(frame);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    ThreadUtils.checkIsOnMainThread();
    Point size;
    synchronized (layoutLock) {
      size = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight);
    }
    setMeasuredDimension(size.x, size.y);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    ThreadUtils.checkIsOnMainThread();
    if (bottom > top) eglRenderer.setLayoutAspectRatio((right - left) / (float) (bottom - top));
    updateSurfaceSize();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    ThreadUtils.checkIsOnMainThread();
    surfaceWidth = 0;
    surfaceHeight = 0;
    updateSurfaceSize();
    eglRenderer.createEglSurface(holder.getSurface());
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    ThreadUtils.checkIsOnMainThread();
    final CountDownLatch completionLatch = new CountDownLatch(1);
    eglRenderer.releaseEglSurface(completionLatch::countDown);
    ThreadUtils.awaitUninterruptibly(completionLatch);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    ThreadUtils.checkIsOnMainThread();
  }

  public void clearImage() {
    eglRenderer.clearImage();
  }

  @Override
  public void onFirstFrameRendered() {
    RendererCommon.RendererEvents events;
    synchronized (layoutLock) {
      events = rendererEvents;
    }
    if (events != null) events.onFirstFrameRendered();
  }

  @Override
  public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
    RendererCommon.RendererEvents events;
    synchronized (layoutLock) {
      events = rendererEvents;
    }
    if (events != null) events.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
    // This always posts to the main thread, even when already on it, whereas the real class runs
    // this inline on the main thread. The real class also stores the new rotated size inside this
    // runnable, but here updateFrameDimensionsAndReportEvents has already stored it on the frame's
    // thread.
    post(() -> {
      updateSurfaceSize();
      requestLayout();
    });
  }

  // ---- Stand-in test getter ----

  public EglRenderer getEglRendererForTest() {
    return eglRenderer;
  }

  private void updateFrameDimensionsAndReportEvents(VideoFrame frame) {
    boolean first = false;
    boolean changed = false;
    synchronized (layoutLock) {
      if (isRenderingPaused) return;
      if (!isFirstFrameRendered) {
        isFirstFrameRendered = true;
        first = true;
      }
      if (rotatedFrameWidth != frame.getRotatedWidth() || rotatedFrameHeight != frame.getRotatedHeight()
          || frameRotation != frame.getRotation()) {
        rotatedFrameWidth = frame.getRotatedWidth();
        rotatedFrameHeight = frame.getRotatedHeight();
        frameRotation = frame.getRotation();
        changed = true;
      }
    }
    if (first) onFirstFrameRendered();
    if (changed) onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
  }

  private void updateSurfaceSize() {
    ThreadUtils.checkIsOnMainThread();
    synchronized (layoutLock) {
      if (enableFixedSize && rotatedFrameWidth != 0 && rotatedFrameHeight != 0 && getWidth() != 0 && getHeight() != 0) {
        final float layoutAspectRatio = getWidth() / (float) getHeight();
        final float frameAspectRatio = rotatedFrameWidth / (float) rotatedFrameHeight;
        final int drawnFrameWidth;
        final int drawnFrameHeight;
        if (frameAspectRatio > layoutAspectRatio) {
          drawnFrameWidth = (int) (rotatedFrameHeight * layoutAspectRatio);
          drawnFrameHeight = rotatedFrameHeight;
        } else {
          drawnFrameWidth = rotatedFrameWidth;
          drawnFrameHeight = (int) (rotatedFrameWidth / layoutAspectRatio);
        }
        final int width = Math.min(getWidth(), drawnFrameWidth);
        final int height = Math.min(getHeight(), drawnFrameHeight);
        if (width != surfaceWidth || height != surfaceHeight) {
          surfaceWidth = width;
          surfaceHeight = height;
          getHolder().setFixedSize(width, height);
        }
      } else {
        surfaceWidth = surfaceHeight = 0;
        getHolder().setSizeFromLayout();
      }
    }
  }

  private String getResourceName() {
    try {
      return getResources().getResourceEntryName(getId());
    } catch (Resources.NotFoundException e) {
      return "";
    }
  }
}
