// Stand-in for org.webrtc.YuvConverter: plain JVM, no GL; converts a texture to a black I420 buffer of its size.
package org.webrtc;

public final class YuvConverter {
  private volatile boolean released;

  public YuvConverter() {}

  public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer inputTextureBuffer) {
    if (released) throw new IllegalStateException("YuvConverter has been released.");
    return JavaI420Buffer.allocate(inputTextureBuffer.getWidth(), inputTextureBuffer.getHeight());
  }

  public void release() {
    released = true;
  }
}
