// Stand-in for org.webrtc.DefaultVideoDecoderFactory: plain JVM, no native code (records its context).
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  final EglBase.Context eglContext;

  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    this.eglContext = eglContext;
  }
}
