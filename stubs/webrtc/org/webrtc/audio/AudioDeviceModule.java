// Stand-in for org.webrtc.audio.AudioDeviceModule: plain JVM, no native code.
package org.webrtc.audio;

public interface AudioDeviceModule {
  long getNativeAudioDeviceModulePointer();

  void release();

  void setSpeakerMute(boolean mute);

  void setMicrophoneMute(boolean mute);
}
