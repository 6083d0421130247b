// Stand-in for org.webrtc.PeerConnectionFactory: plain JVM, no native code (creates the stand-in objects).
package org.webrtc;

import android.content.Context;
import java.util.List;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  private static final String TAG = "PeerConnectionFactory";
  private static volatile InitializationOptions initializationOptions;

  public static class InitializationOptions {
    final String fieldTrials;
    final boolean enableInternalTracer;
    Loggable loggable;
    Logging.Severity loggableSeverity;

    private InitializationOptions(String fieldTrials, boolean enableInternalTracer, Loggable loggable,
        Logging.Severity loggableSeverity) {
      this.fieldTrials = fieldTrials;
      this.enableInternalTracer = enableInternalTracer;
      this.loggable = loggable;
      this.loggableSeverity = loggableSeverity;
    }

    public static Builder builder(Context applicationContext) {
      // The application context is dropped here, while the real builder keeps it for use by
      // initialize.
      return new Builder();
    }

    public static class Builder {
      private String fieldTrials = "";
      private boolean enableInternalTracer;
      private Loggable loggable;
      private Logging.Severity loggableSeverity;

      Builder() {}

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
        return new InitializationOptions(fieldTrials, enableInternalTracer, loggable, loggableSeverity);
      }
    }
  }

  public static class Builder {
    private Builder() {}

    /**
     * This setter and the decoder and audio device module setters ignore their arguments here,
     * while the real builder passes them on to the native factory.
     */
    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (initializationOptions == null) {
        throw new IllegalStateException(
            "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      }
      Logging.d(TAG, "PeerConnectionFactory created");
      return new PeerConnectionFactory();
    }
  }

  private volatile boolean disposed;

  private PeerConnectionFactory() {}

  public static Builder builder() {
    return new Builder();
  }

  public static void initialize(InitializationOptions options) {
    // Unlike the real initialize, this loads no native library and applies neither field trials
    // nor the internal tracer; they are only logged.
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
    return new PeerConnection(observer);
  }

  public MediaStream createLocalMediaStream(String label) {
    checkPeerConnectionFactoryExists();
    return new MediaStream(label);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    checkPeerConnectionFactoryExists();
    return new VideoSource();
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

  private void checkPeerConnectionFactoryExists() {
    if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
  }
}
