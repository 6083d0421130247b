// Stand-in for org.webrtc.audio.JavaAudioDeviceModule: plain JVM, no native code; mute flags are plain fields.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static class Builder {
    private Builder() {}

    /**
     * Both setters store nothing, so every module built is the same. The real builder keeps these
     * choices for the module it creates.
     */
    public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  private static long nextHandle = 1;

  private final long handle;
  private volatile boolean microphoneMuted;
  private volatile boolean speakerMuted;

  public static Builder builder(Context context) {
    return new Builder();
  }

  private JavaAudioDeviceModule() {
    synchronized (JavaAudioDeviceModule.class) {
      handle = nextHandle++;
    }
  }

  /**
   * The value is a counter starting at 1, not a native pointer.
   */
  @Override
  public long getNativeAudioDeviceModulePointer() {
    return handle;
  }

  @Override
  public void release() {}

  @Override
  public void setSpeakerMute(boolean mute) {
    speakerMuted = mute;
  }

  @Override
  public void setMicrophoneMute(boolean mute) {
    microphoneMuted = mute;
  }

  // Test getters of the stand-in.
  public boolean isMicrophoneMuted() {
    return microphoneMuted;
  }

  public boolean isSpeakerMuted() {
    return speakerMuted;
  }
}
