// Stand-in for org.webrtc.ScreenCapturerAndroid: plain JVM, no MediaProjection/VirtualDisplay. startCapture
// delivers VideoFrames of the requested size at the requested rate on a daemon thread.
// Stand-in test hook: simulateProjectionStopped() calls the MediaProjection.Callback's onStop(), as when the
// system revokes the projection.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer, VideoSink {
  private final MediaProjection.Callback mediaProjectionCallback;
  private SurfaceTextureHelper surfaceTextureHelper;
  private CapturerObserver capturerObserver;
  private FrameTicker ticker;
  private Matrix transform;
  private volatile boolean capturing;
  private boolean isDisposed;
  private int width;
  private int height;
  private int framerate;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    // The permission Intent is dropped here; the real class keeps it to obtain the MediaProjection
    // when capture starts.
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  private void checkNotDisposed() {
    if (isDisposed) throw new RuntimeException("capturer is disposed.");
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {
    checkNotDisposed();
    if (capturerObserver == null) throw new RuntimeException("capturerObserver not set.");
    this.capturerObserver = capturerObserver;
    if (surfaceTextureHelper == null) throw new RuntimeException("surfaceTextureHelper not set.");
    this.surfaceTextureHelper = surfaceTextureHelper;
  }

  @Override
  public void startCapture(int width, int height, int framerate) {
    FrameTicker started;
    synchronized (this) {
      checkNotDisposed();
      if (capturing) return;
      capturing = true;
      this.width = width;
      this.height = height;
      // The real capturer ignores the frame rate and sends frames as the virtual display yields
      // them; here a non-positive rate becomes 30 per second.
      this.framerate = framerate > 0 ? framerate : 30;
      if (transform == null) transform = TextureBufferImpl.identityOrNull();
      ticker = started = new FrameTicker("ScreenCapturerThread");
    }
    capturerObserver.onCapturerStarted(true);
    started.startTicks(this.framerate, this::produceFrame);
  }

  @Override
  public void stopCapture() {
    FrameTicker stopped;
    synchronized (this) {
      checkNotDisposed();
      if (!capturing) return;
      capturing = false;
      stopped = ticker;
      ticker = null;
    }
    stopped.shutdown();
    capturerObserver.onCapturerStopped();
  }

  @Override
  public void dispose() {
    synchronized (this) {
      if (isDisposed) return;
    }
    // Unlike the real class, whose dispose only marks it disposed, this one stops a running
    // capture first.
    stopCapture();
    synchronized (this) {
      isDisposed = true;
    }
  }

  @Override
  public void changeCaptureFormat(int width, int height, int framerate) {
    FrameTicker running;
    synchronized (this) {
      checkNotDisposed();
      this.width = width;
      this.height = height;
      this.framerate = framerate > 0 ? framerate : this.framerate;
      running = capturing ? ticker : null;
    }
    if (running != null) running.startTicks(this.framerate, this::produceFrame);
  }

  /** Frames arriving from the (virtual) display surface go to the observer, as in the real class. */
  @Override
  public void onFrame(VideoFrame frame) {
    CapturerObserver observer;
    synchronized (this) {
      observer = capturerObserver;
    }
    if (observer != null) observer.onFrameCaptured(frame);
  }

  @Override
  public boolean isScreencast() {
    return true;
  }

  // ---- Stand-in test hook and getter ----

  /** Stops frame delivery and calls the MediaProjection.Callback's onStop(), as a revoked projection does. */
  public void simulateProjectionStopped() {
    FrameTicker running;
    synchronized (this) {
      running = ticker;
    }
    if (running != null) running.stopTicks();
    if (mediaProjectionCallback != null) mediaProjectionCallback.onStop();
  }

  public synchronized int getCaptureWidth() {
    return width;
  }

  private void produceFrame() {
    int w;
    int h;
    synchronized (this) {
      if (!capturing) return;
      w = width;
      h = height;
    }
    VideoFrame frame = new VideoFrame(new TextureBufferImpl(w, h, VideoFrame.TextureBuffer.Type.OES, 2, transform,
        surfaceTextureHelper != null ? surfaceTextureHelper.getHandler() : null, null, null), 0, System.nanoTime());
    try {
      onFrame(frame);
    } finally {
      frame.release();
    }
  }
}
