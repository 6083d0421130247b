// Stand-in for org.webrtc.AudioTrack: plain JVM, no native code (no audio flows).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  private final AudioSource source;

  AudioTrack(String id, AudioSource source) {
    super(id, AUDIO_TRACK_KIND);
    this.source = source;
  }

  AudioSource source() {
    return source;
  }
}
