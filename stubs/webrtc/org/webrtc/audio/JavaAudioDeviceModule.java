// Stand-in for org.webrtc.audio.JavaAudioDeviceModule: plain JVM, no native code; mute flags are plain fields.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static class Builder {
    private final Context context;
    private boolean useHardwareAcousticEchoCanceler = true;
    private boolean useHardwareNoiseSuppressor = true;

    private Builder(Context context) {
      this.context = context;
    }

    public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
      this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
      this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(this);
    }
  }

  private static long nextHandle = 1;

  private final long handle;
  private final boolean hardwareAec;
  private final boolean hardwareNs;
  private volatile boolean microphoneMuted;
  private volatile boolean speakerMuted;
  private volatile boolean released;

  public static Builder builder(Context context) {
    return new Builder(context);
  }

  private JavaAudioDeviceModule(Builder builder) {
    synchronized (JavaAudioDeviceModule.class) {
      handle = nextHandle++;
    }
    hardwareAec = builder.useHardwareAcousticEchoCanceler;
    hardwareNs = builder.useHardwareNoiseSuppressor;
  }

  @Override
  public long getNativeAudioDeviceModulePointer() {
    return handle;
  }

  @Override
  public void release() {
    released = true;
  }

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

  public boolean isReleased() {
    return released;
  }

  public boolean isHardwareAcousticEchoCancelerEnabled() {
    return hardwareAec;
  }

  public boolean isHardwareNoiseSuppressorEnabled() {
    return hardwareNs;
  }
}
