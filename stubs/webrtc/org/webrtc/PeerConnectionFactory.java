// Stand-in for org.webrtc.PeerConnectionFactory: plain JVM, no native code (creates the stand-in objects).
package org.webrtc;

import android.content.Context;
import java.util.List;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  private static final String TAG = "PeerConnectionFactory";
  private static volatile InitializationOptions initializationOptions;

  public static class InitializationOptions {
    final Context applicationContext;
    final String fieldTrials;
    final boolean enableInternalTracer;
    Loggable loggable;
    Logging.Severity loggableSeverity;

    private InitializationOptions(Context applicationContext, String fieldTrials, boolean enableInternalTracer,
        Loggable loggable, Logging.Severity loggableSeverity) {
      this.applicationContext = applicationContext;
      this.fieldTrials = fieldTrials;
      this.enableInternalTracer = enableInternalTracer;
      this.loggable = loggable;
      this.loggableSeverity = loggableSeverity;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final Context applicationContext;
      private String fieldTrials = "";
      private boolean enableInternalTracer;
      private Loggable loggable;
      private Logging.Severity loggableSeverity;

      Builder(Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public Builder setFieldTrials(String fieldTrials) {
        this.fieldTrials = fieldTrials;
        return this;
      }

      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        this.enableInternalTracer = enableInternalTracer;
        return this;
      }

      public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
        this.loggable = loggable;
        this.loggableSeverity = severity;
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(applicationContext, fieldTrials, enableInternalTracer, loggable, loggableSeverity);
      }
    }
  }

  public static class Builder {
    private VideoEncoderFactory videoEncoderFactory;
    private VideoDecoderFactory videoDecoderFactory;
    private AudioDeviceModule audioDeviceModule;

    private Builder() {}

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      this.videoEncoderFactory = videoEncoderFactory;
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      this.videoDecoderFactory = videoDecoderFactory;
      return this;
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      this.audioDeviceModule = audioDeviceModule;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      InitializationOptions options = initializationOptions;
      if (options == null) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      AudioDeviceModule adm = audioDeviceModule != null ? audioDeviceModule
          : JavaAudioDeviceModule.builder(options.applicationContext).createAudioDeviceModule();
      Logging.d(TAG, "PeerConnectionFactory created");
      return new PeerConnectionFactory(videoEncoderFactory, videoDecoderFactory, adm);
    }
  }

  private final VideoEncoderFactory videoEncoderFactory;
  private final VideoDecoderFactory videoDecoderFactory;
  private final AudioDeviceModule audioDeviceModule;
  private volatile boolean disposed;

  private PeerConnectionFactory(VideoEncoderFactory videoEncoderFactory, VideoDecoderFactory videoDecoderFactory,
      AudioDeviceModule audioDeviceModule) {
    this.videoEncoderFactory = videoEncoderFactory;
    this.videoDecoderFactory = videoDecoderFactory;
    this.audioDeviceModule = audioDeviceModule;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static void initialize(InitializationOptions options) {
    initializationOptions = options;
    if (options.loggable != null) {
      Logging.injectLoggable(options.loggable, options.loggableSeverity);
      Logging.d(TAG, "PeerConnectionFactory initialized (field trials: \"" + options.fieldTrials
          + "\", internal tracer: " + options.enableInternalTracer + ")");
    } else {
      Logging.deleteInjectedLoggable();
    }
  }

  public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
    checkPeerConnectionFactoryExists();
    if (observer == null) return null;
    return new PeerConnection(iceServers, observer);
  }

  public MediaStream createLocalMediaStream(String label) {
    checkPeerConnectionFactoryExists();
    return new MediaStream(label);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    checkPeerConnectionFactoryExists();
    return new VideoSource(isScreencast);
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    checkPeerConnectionFactoryExists();
    source.checkMediaSourceExists();
    return new VideoTrack(id, source);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    checkPeerConnectionFactoryExists();
    return new AudioSource(constraints);
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    checkPeerConnectionFactoryExists();
    source.checkMediaSourceExists();
    return new AudioTrack(id, source);
  }

  public void dispose() {
    checkPeerConnectionFactoryExists();
    disposed = true;
  }

  // ---- Stand-in test getters ----

  public AudioDeviceModule getAudioDeviceModule() {
    return audioDeviceModule;
  }

  public VideoEncoderFactory getVideoEncoderFactory() {
    return videoEncoderFactory;
  }

  public VideoDecoderFactory getVideoDecoderFactory() {
    return videoDecoderFactory;
  }

  /** Whether initialize() has been called in this process. */
  public static boolean isInitialized() {
    return initializationOptions != null;
  }

  private void checkPeerConnectionFactoryExists() {
    if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
  }
}
