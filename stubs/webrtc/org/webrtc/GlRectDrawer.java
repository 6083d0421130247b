// Stand-in for org.webrtc.GlRectDrawer: plain JVM, no GL; draws nothing.
package org.webrtc;

/**
 * Every draw call and release() has an empty body here, unlike WebRTC's GlRectDrawer, which draws
 * with OpenGL ES.
 */
public class GlRectDrawer implements RendererCommon.GlDrawer {
  public GlRectDrawer() {}

  @Override
  public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
      int viewportY, int viewportWidth, int viewportHeight) {}

  @Override
  public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
      int viewportY, int viewportWidth, int viewportHeight) {}

  @Override
  public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
      int viewportY, int viewportWidth, int viewportHeight) {}

  @Override
  public void release() {}
}
