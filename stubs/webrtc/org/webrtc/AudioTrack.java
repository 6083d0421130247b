// Stand-in for org.webrtc.AudioTrack: plain JVM, no native code (no audio flows).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  private final AudioSource source;
  private volatile double volume = 1.0;

  AudioTrack(String id, AudioSource source) {
    super(id, AUDIO_TRACK_KIND);
    this.source = source;
  }

  public void setVolume(double volume) {
    checkMediaStreamTrackExists();
    this.volume = volume;
  }

  // Test getter of the stand-in.
  public double getVolume() {
    return volume;
  }

  AudioSource source() {
    return source;
  }
}
