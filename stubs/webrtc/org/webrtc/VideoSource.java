// Stand-in for org.webrtc.VideoSource: plain JVM, no native code. Frames given to its CapturerObserver are
// adapted (size down to adaptOutputFormat's box, rate down to its fps) and passed to every track made from it.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class VideoSource extends MediaSource {
  private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private final AtomicLong framesCaptured = new AtomicLong();
  private volatile int landscapeWidth;
  private volatile int landscapeHeight;
  private volatile int maxFps;
  private long lastForwardedNs = Long.MIN_VALUE;

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
      setState(success ? State.LIVE : State.ENDED);
    }

    @Override
    public void onCapturerStopped() {
      setState(State.ENDED);
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      deliver(frame);
    }
  };

  VideoSource() {}

  /**
   * This only stores the box and rate for deliver() to apply in Java; the real VideoSource hands
   * them to a native adapter instead.
   */
  public void adaptOutputFormat(int width, int height, int fps) {
    landscapeWidth = Math.max(width, height);
    landscapeHeight = Math.min(width, height);
    maxFps = fps;
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  // Test getters of the stand-in.
  public long getFramesCaptured() {
    return framesCaptured.get();
  }

  /** {longer side, shorter side, fps} of the last adaptOutputFormat, zeros if never called. */
  public int[] getAdaptedOutputFormat() {
    return new int[] {landscapeWidth, landscapeHeight, maxFps};
  }

  void addTrack(VideoTrack track) {
    tracks.addIfAbsent(track);
  }

  void removeTrack(VideoTrack track) {
    tracks.remove(track);
  }

  private void deliver(VideoFrame frame) {
    if (frame == null || isDisposed()) return;
    framesCaptured.incrementAndGet();
    int fps = maxFps;
    if (fps > 0) {
      synchronized (this) {
        long ts = frame.getTimestampNs();
        // Drops a frame arriving within 90% of a frame interval of the last forwarded one (30 fps
        // gives 29,999,999 ns). A timestamp that goes backwards always passes.
        long minIntervalNs = 1_000_000_000L / fps * 9 / 10;
        if (lastForwardedNs != Long.MIN_VALUE && ts - lastForwardedNs < minIntervalNs && ts >= lastForwardedNs) return;
        lastForwardedNs = ts;
      }
    }
    VideoFrame.Buffer buffer = frame.getBuffer();
    int w = buffer.getWidth();
    int h = buffer.getHeight();
    int boxW = w >= h ? landscapeWidth : landscapeHeight;
    int boxH = w >= h ? landscapeHeight : landscapeWidth;
    if (boxW > 0 && boxH > 0 && (w > boxW || h > boxH)) {
      float scale = Math.min(boxW / (float) w, boxH / (float) h);
      int sw = Math.max(2, ((int) (w * scale)) & ~1);
      int sh = Math.max(2, ((int) (h * scale)) & ~1);
      VideoFrame adapted = new VideoFrame(buffer.cropAndScale(0, 0, w, h, sw, sh), frame.getRotation(), frame.getTimestampNs());
      try {
        forward(adapted);
      } finally {
        adapted.release();
      }
    } else {
      forward(frame);
    }
  }

  private void forward(VideoFrame frame) {
    for (VideoTrack track : tracks) track.onSourceFrame(frame);
  }
}
