// Stand-in for org.webrtc.TextureBufferImpl: plain JVM, no GL; a ref-counted size/texture descriptor.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;
import java.util.concurrent.atomic.AtomicInteger;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
  private final int width;
  private final int height;
  private final Type type;
  private final int id;
  private final Matrix transformMatrix;
  private final Handler toI420Handler;
  private final YuvConverter yuvConverter;
  private final Runnable releaseCallback;
  private final AtomicInteger refCount = new AtomicInteger(1);

  public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
      Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.type = type;
    this.id = id;
    this.transformMatrix = transformMatrix;
    this.toI420Handler = toI420Handler;
    this.yuvConverter = yuvConverter;
    this.releaseCallback = releaseCallback;
  }

  /** Stand-in helper: an identity matrix, or null where android.graphics is not available (plain JVM). */
  static Matrix identityOrNull() {
    try {
      return new Matrix();
    } catch (Throwable noAndroidGraphics) {
      return null;
    }
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public int getTextureId() {
    return id;
  }

  @Override
  public Matrix getTransformMatrix() {
    return transformMatrix;
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  /**
   * Converts on the calling thread and ignores toI420Handler. The real class runs the conversion
   * on that handler's thread.
   */
  @Override
  public VideoFrame.I420Buffer toI420() {
    return (yuvConverter != null ? yuvConverter : new YuvConverter()).convert(this);
  }

  @Override
  public void retain() {
    refCount.incrementAndGet();
  }

  @Override
  public void release() {
    if (refCount.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
  }

  /**
   * All four crop arguments are ignored and the transform matrix is reused unchanged. The real
   * class folds the crop rectangle into a new transform matrix.
   */
  @Override
  public VideoFrame.Buffer cropAndScale(
      int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    retain();
    return new TextureBufferImpl(scaleWidth, scaleHeight, type, id, transformMatrix, toI420Handler,
        yuvConverter, this::release);
  }
}
