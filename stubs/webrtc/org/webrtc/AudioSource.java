// Stand-in for org.webrtc.AudioSource: plain JVM, no native code (keeps its constraints).
package org.webrtc;

public class AudioSource extends MediaSource {
  final MediaConstraints constraints;

  AudioSource(MediaConstraints constraints) {
    this.constraints = constraints;
  }
}
