// Stand-in for org.webrtc.RtpReceiver: plain JVM, no native code (holds the received track only).
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() {
    return track;
  }

  public String id() {
    return track.id();
  }
}
