// Stand-in for org.webrtc.JavaI420Buffer: plain JVM, no native code; heap planes, nearest-neighbour scaling.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only allocate creates buffers, and it fills them black, where the real allocate leaves the
 * planes unset. Its result has no release callback, so release only lowers the count. The Y and
 * chroma strides equal the plane widths.
 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final int strideY;
  private final int strideUV;
  private final Runnable releaseCallback;
  private final AtomicInteger refCount = new AtomicInteger(1);

  private JavaI420Buffer(int width, int height, ByteBuffer dataY, ByteBuffer dataU, ByteBuffer dataV,
      int strideY, int strideUV, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.dataY = dataY;
    this.dataU = dataU;
    this.dataV = dataV;
    this.strideY = strideY;
    this.strideUV = strideUV;
    this.releaseCallback = releaseCallback;
  }

  /** A black frame (Y=16, U=V=128) of the given size. */
  public static JavaI420Buffer allocate(int width, int height) {
    int chromaWidth = (width + 1) / 2;
    int chromaHeight = (height + 1) / 2;
    ByteBuffer y = ByteBuffer.allocate(width * height);
    ByteBuffer u = ByteBuffer.allocate(chromaWidth * chromaHeight);
    ByteBuffer v = ByteBuffer.allocate(chromaWidth * chromaHeight);
    java.util.Arrays.fill(y.array(), (byte) 16);
    java.util.Arrays.fill(u.array(), (byte) 128);
    java.util.Arrays.fill(v.array(), (byte) 128);
    return new JavaI420Buffer(width, height, y, u, v, width, chromaWidth, null);
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return dataY.slice(); }
  @Override public ByteBuffer getDataU() { return dataU.slice(); }
  @Override public ByteBuffer getDataV() { return dataV.slice(); }
  @Override public int getStrideY() { return strideY; }
  @Override public int getStrideU() { return strideUV; }
  @Override public int getStrideV() { return strideUV; }

  @Override
  public VideoFrame.I420Buffer toI420() {
    retain();
    return this;
  }

  @Override
  public void retain() {
    refCount.incrementAndGet();
  }

  @Override
  public void release() {
    if (refCount.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
  }

  @Override
  public VideoFrame.Buffer cropAndScale(
      int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
    scalePlane(dataY, strideY, cropX, cropY, cropWidth, cropHeight, out.dataY, out.strideY, scaleWidth, scaleHeight);
    int cw = (scaleWidth + 1) / 2;
    int ch = (scaleHeight + 1) / 2;
    scalePlane(dataU, strideUV, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.dataU, out.strideUV, cw, ch);
    scalePlane(dataV, strideUV, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.dataV, out.strideUV, cw, ch);
    return out;
  }

  private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int w, int h,
      ByteBuffer dst, int dstStride, int dw, int dh) {
    for (int y = 0; y < dh; y++) {
      int sy = y0 + (int) ((long) y * h / dh);
      for (int x = 0; x < dw; x++) {
        int sx = x0 + (int) ((long) x * w / dw);
        dst.put(y * dstStride + x, src.get(sy * srcStride + sx));
      }
    }
  }
}
