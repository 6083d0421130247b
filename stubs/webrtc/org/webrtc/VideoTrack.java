// Stand-in for org.webrtc.VideoTrack: plain JVM, no native code. Passes its source's frames to its sinks while
// enabled; a remote track (made by PeerConnection) generates frames of the announced size at 15 fps on a daemon
// thread while it is live, enabled and has sinks.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class VideoTrack extends MediaStreamTrack {
  static final int REMOTE_FPS = 15;

  private final VideoSource source;
  private final boolean remote;
  private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private final AtomicLong framesForwarded = new AtomicLong();
  private volatile int lastWidth;
  private volatile int lastHeight;
  private volatile int remoteWidth = 640;
  private volatile int remoteHeight = 480;
  private FrameTicker generator;
  private android.graphics.Matrix remoteTransform;

  VideoTrack(String id, VideoSource source) {
    this(id, source, false);
  }

  private VideoTrack(String id, VideoSource source, boolean remote) {
    super(id, VIDEO_TRACK_KIND);
    this.source = source;
    this.remote = remote;
    source.addTrack(this);
  }

  static VideoTrack createRemote(String id, int width, int height) {
    VideoTrack track = new VideoTrack(id, new VideoSource(), true);
    track.setRemoteSize(width, height);
    track.remoteTransform = TextureBufferImpl.identityOrNull();
    return track;
  }

  public void addSink(VideoSink sink) {
    if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    checkMediaStreamTrackExists();
    sinks.addIfAbsent(sink);
    updateGenerator();
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
    updateGenerator();
  }

  @Override
  public void dispose() {
    checkMediaStreamTrackExists();
    sinks.clear();
    source.removeTrack(this);
    super.dispose();
    updateGenerator();
  }

  // Test getters of the stand-in.
  public int getSinkCount() {
    return sinks.size();
  }

  public long getFramesForwarded() {
    return framesForwarded.get();
  }

  public int getLastFrameWidth() {
    return lastWidth;
  }

  public int getLastFrameHeight() {
    return lastHeight;
  }

  VideoSource source() {
    return source;
  }

  void setRemoteSize(int width, int height) {
    if (width > 0 && height > 0) {
      remoteWidth = width;
      remoteHeight = height;
    }
  }

  int remoteWidth() {
    return remoteWidth;
  }

  int remoteHeight() {
    return remoteHeight;
  }

  @Override
  void onEnabledChanged() {
    updateGenerator();
  }

  @Override
  void end() {
    super.end();
    updateGenerator();
  }

  void onSourceFrame(VideoFrame frame) {
    if (!isLiveAndEnabled()) return;
    framesForwarded.incrementAndGet();
    lastWidth = frame.getRotatedWidth();
    lastHeight = frame.getRotatedHeight();
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }

  private void updateGenerator() {
    FrameTicker stop = null;
    synchronized (this) {
      boolean wanted = remote && isLiveAndEnabled() && !sinks.isEmpty();
      if (wanted && generator == null) {
        generator = new FrameTicker("RemoteVideoTrack-" + rawId());
        generator.startTicks(REMOTE_FPS, this::generateFrame);
      } else if (!wanted && generator != null) {
        stop = generator;
        generator = null;
      }
    }
    if (stop != null) stop.shutdown();
  }

  /**
   * Remote tracks here make their own blank OES frames of the announced size on a timer thread. A
   * real remote track gets its frames from the decoded incoming stream.
   */
  private void generateFrame() {
    VideoFrame frame = new VideoFrame(new TextureBufferImpl(remoteWidth, remoteHeight,
        VideoFrame.TextureBuffer.Type.OES, 0, remoteTransform, null, null, null),
        0, System.nanoTime());
    try {
      source.getCapturerObserver().onFrameCaptured(frame);
    } finally {
      frame.release();
    }
  }
}
