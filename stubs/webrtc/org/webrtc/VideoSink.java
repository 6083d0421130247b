// Stand-in for org.webrtc.VideoSink: plain JVM, no native code.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
