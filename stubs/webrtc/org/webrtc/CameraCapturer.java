// Stand-in for org.webrtc.CameraCapturer (the common base of Camera1Capturer/Camera2Capturer): plain JVM, no camera.
// startCapture delivers VideoFrames of the requested size at the requested rate on a daemon thread.
// Stand-in test hooks: simulateCameraError/simulateCameraFreeze/simulateCameraDisconnected (static, act on every
// capturing instance) and reportCameraError/reportCameraFreezed/reportCameraDisconnected (one instance) make the
// capturer report that device event to its CameraEventsHandler, as a real camera session would.
package org.webrtc;

import android.content.Context;
import android.graphics.Matrix;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Produces synthetic frames instead of opening a camera. Each startCapture creates a FrameTicker
 * whose daemon thread first posts onCameraOpening and onCapturerStarted(true), then calls
 * deliverFrame at the requested rate, or 30 when the rate is zero or negative. Each frame wraps an
 * OES TextureBufferImpl that no camera fills. The SurfaceTextureHelper supplies only its handler.
 * Camera errors, freezes and disconnects happen only through the static and instance report hooks.
 */
public class CameraCapturer implements CameraVideoCapturer {
  private static final String TAG = "CameraCapturer";
  private static final List<CameraCapturer> LIVE = new CopyOnWriteArrayList<>();

  private final CameraEnumerator enumerator;
  private final CameraEventsHandler eventsHandler;
  private CapturerObserver capturerObserver;
  private Context applicationContext;
  private SurfaceTextureHelper surfaceHelper;
  private FrameTicker ticker;
  private Matrix transform;
  private volatile String cameraName;
  private volatile boolean capturing;
  private volatile boolean frozen;
  private boolean firstFrameObserved;
  private boolean disposed;
  private int width;
  private int height;
  private int framerate;
  private long framesCaptured;

  CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
    if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
      throw new IllegalArgumentException("Camera name " + cameraName + " does not match any known camera device.");
    }
    this.cameraName = cameraName;
    this.enumerator = enumerator;
    this.eventsHandler = eventsHandler != null ? eventsHandler : new CameraEventsHandler() {
      @Override public void onCameraError(String errorDescription) {}
      @Override public void onCameraDisconnected() {}
      @Override public void onCameraFreezed(String errorDescription) {}
      @Override public void onCameraOpening(String cameraName) {}
      @Override public void onFirstFrameAvailable() {}
      @Override public void onCameraClosed() {}
    };
    LIVE.add(this);
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {
    this.applicationContext = applicationContext;
    this.capturerObserver = capturerObserver;
    this.surfaceHelper = surfaceTextureHelper;
  }

  @Override
  public void startCapture(int width, int height, int framerate) {
    FrameTicker started;
    synchronized (this) {
      if (applicationContext == null || capturerObserver == null) {
        throw new RuntimeException("CameraCapturer must be initialized before calling startCapture.");
      }
      if (capturing || disposed) return;
      capturing = true;
      frozen = false;
      firstFrameObserved = false;
      this.width = width;
      this.height = height;
      this.framerate = framerate > 0 ? framerate : 30;
      if (transform == null) transform = TextureBufferImpl.identityOrNull();
      ticker = started = new FrameTicker("CameraThread-" + cameraName);
    }
    Logging.d(TAG, "startCapture: " + width + "x" + height + "@" + framerate + " on " + cameraName);
    final String name = cameraName;
    final CapturerObserver observer = capturerObserver;
    started.post(() -> {
      eventsHandler.onCameraOpening(name);
      observer.onCapturerStarted(true);
    });
    started.startTicks(this.framerate, this::deliverFrame);
  }

  @Override
  public void stopCapture() {
    FrameTicker stopped;
    CapturerObserver observer;
    synchronized (this) {
      if (!capturing) {
        Logging.d(TAG, "Stop capture: No session open");
        return;
      }
      capturing = false;
      stopped = ticker;
      ticker = null;
      observer = capturerObserver;
    }
    stopped.stopTicks();
    stopped.post(eventsHandler::onCameraClosed);
    stopped.shutdown();
    observer.onCapturerStopped();
    Logging.d(TAG, "Stop capture done on " + cameraName);
  }

  @Override
  public void changeCaptureFormat(int width, int height, int framerate) {
    stopCapture();
    startCapture(width, height, framerate);
  }

  @Override
  public void dispose() {
    stopCapture();
    synchronized (this) {
      disposed = true;
    }
    LIVE.remove(this);
  }

  @Override
  public boolean isScreencast() {
    return false;
  }

  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler) {
    switchCamera(switchEventsHandler, null);
  }

  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler, String requestedName) {
    String[] names = enumerator.getDeviceNames();
    String target = requestedName;
    if (target == null) {
      int index = Arrays.asList(names).indexOf(cameraName);
      target = names[(index + 1) % names.length];
    }
    String error = null;
    FrameTicker current;
    synchronized (this) {
      current = ticker;
      if (names.length < 2) error = "No camera to switch to.";
      else if (!Arrays.asList(names).contains(target)) error = "Attempted to switch to unknown camera device " + target;
      else if (!capturing || current == null) error = "switchCamera: camera is not running.";
    }
    if (error != null) {
      Logging.e(TAG, error);
      if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError(error);
      return;
    }
    final String newName = target;
    current.post(() -> {
      synchronized (this) {
        cameraName = newName;
        firstFrameObserved = false;
      }
      eventsHandler.onCameraOpening(newName);
      if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(newName));
    });
  }

  private void deliverFrame() {
    boolean first;
    int w;
    int h;
    CapturerObserver observer;
    synchronized (this) {
      if (!capturing || frozen) return;
      first = !firstFrameObserved;
      firstFrameObserved = true;
      framesCaptured++;
      w = width;
      h = height;
      observer = capturerObserver;
    }
    if (first) eventsHandler.onFirstFrameAvailable();
    VideoFrame frame = new VideoFrame(new TextureBufferImpl(w, h, VideoFrame.TextureBuffer.Type.OES, 1, transform,
        surfaceHelper != null ? surfaceHelper.getHandler() : null, null, null), 0, System.nanoTime());
    try {
      observer.onFrameCaptured(frame);
    } finally {
      frame.release();
    }
  }

  // ---- Stand-in test hooks and getters ----

  /** Every capturer created and not yet disposed. */
  public static List<CameraCapturer> getLiveCapturers() {
    return new ArrayList<>(LIVE);
  }

  /** Makes every capturing camera report onCameraError(message) and stop; returns how many did. */
  public static int simulateCameraError(String message) {
    int count = 0;
    for (CameraCapturer capturer : LIVE) if (capturer.reportCameraError(message)) count++;
    return count;
  }

  /** Makes every capturing camera stop delivering frames and report onCameraFreezed(message). */
  public static int simulateCameraFreeze(String message) {
    int count = 0;
    for (CameraCapturer capturer : LIVE) if (capturer.reportCameraFreezed(message)) count++;
    return count;
  }

  /** Makes every capturing camera report onCameraDisconnected() and stop. */
  public static int simulateCameraDisconnected() {
    int count = 0;
    for (CameraCapturer capturer : LIVE) if (capturer.reportCameraDisconnected()) count++;
    return count;
  }

  /** Reports onCameraError(message) on the calling thread, then stops capture; false if not capturing. */
  public boolean reportCameraError(String message) {
    if (!capturing) return false;
    frozen = true;
    eventsHandler.onCameraError(message);
    stopCapture();
    return true;
  }

  /** Stops frame delivery and reports onCameraFreezed(message); capture stays open until stopCapture. */
  public boolean reportCameraFreezed(String message) {
    if (!capturing) return false;
    frozen = true;
    eventsHandler.onCameraFreezed(message);
    return true;
  }

  /** Reports onCameraDisconnected() on the calling thread, then stops capture; false if not capturing. */
  public boolean reportCameraDisconnected() {
    if (!capturing) return false;
    frozen = true;
    eventsHandler.onCameraDisconnected();
    stopCapture();
    return true;
  }

  public boolean isCapturing() {
    return capturing;
  }

  public String getCameraName() {
    return cameraName;
  }

  public synchronized int getCaptureWidth() {
    return width;
  }

  public synchronized long getFramesCaptured() {
    return framesCaptured;
  }
}
