// Stand-in for org.webrtc.DefaultVideoEncoderFactory: plain JVM, no native code (records its settings).
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  final EglBase.Context eglContext;
  final boolean enableIntelVp8Encoder;
  final boolean enableH264HighProfile;

  public DefaultVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    this.eglContext = eglContext;
    this.enableIntelVp8Encoder = enableIntelVp8Encoder;
    this.enableH264HighProfile = enableH264HighProfile;
  }
}
