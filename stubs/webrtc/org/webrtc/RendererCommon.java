// Stand-in for org.webrtc.RendererCommon: plain JVM, no GL; layout maths as in WebRTC.
package org.webrtc;

import android.graphics.Point;
import android.view.View;

public class RendererCommon {
  public interface RendererEvents {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }

  public interface GlDrawer {
    void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
        int viewportY, int viewportWidth, int viewportHeight);

    void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
        int viewportY, int viewportWidth, int viewportHeight);

    void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight, int viewportX,
        int viewportY, int viewportWidth, int viewportHeight);

    void release();
  }

  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

  // Fraction of the frame that stays visible with SCALE_ASPECT_BALANCED (16:9 shown in 4:3 or vice versa).
  private static final float BALANCED_VISIBLE_FRACTION = 0.5625f;

  public static class VideoLayoutMeasure {
    private ScalingType scalingTypeMatchOrientation = ScalingType.SCALE_ASPECT_BALANCED;
    private ScalingType scalingTypeMismatchOrientation = ScalingType.SCALE_ASPECT_BALANCED;

    public VideoLayoutMeasure() {}

    public void setScalingType(ScalingType scalingType) {
      setScalingType(scalingType, scalingType);
    }

    public void setScalingType(ScalingType scalingTypeMatchOrientation, ScalingType scalingTypeMismatchOrientation) {
      this.scalingTypeMatchOrientation = scalingTypeMatchOrientation;
      this.scalingTypeMismatchOrientation = scalingTypeMismatchOrientation;
    }

    /** Honours EXACTLY specs; otherwise fits the frame's aspect ratio into the spec's size. */
    public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
      final int maxWidth = defaultSize(widthSpec);
      final int maxHeight = defaultSize(heightSpec);
      if (frameWidth == 0 || frameHeight == 0 || maxWidth == 0 || maxHeight == 0) {
        return new Point(maxWidth, maxHeight);
      }
      final float frameAspect = frameWidth / (float) frameHeight;
      final float displayAspect = maxWidth / (float) maxHeight;
      final ScalingType scalingType = (frameAspect > 1.0f) == (displayAspect > 1.0f)
          ? scalingTypeMatchOrientation : scalingTypeMismatchOrientation;
      final Point layoutSize = getDisplaySize(scalingType, frameAspect, maxWidth, maxHeight);
      if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) layoutSize.x = maxWidth;
      if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) layoutSize.y = maxHeight;
      return layoutSize;
    }

    private static int defaultSize(int measureSpec) {
      int mode = View.MeasureSpec.getMode(measureSpec);
      return mode == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : View.MeasureSpec.getSize(measureSpec);
    }
  }

  public static Point getDisplaySize(ScalingType scalingType, float videoAspectRatio, int maxDisplayWidth,
      int maxDisplayHeight) {
    return getDisplaySize(convertScalingTypeToVisibleFraction(scalingType), videoAspectRatio, maxDisplayWidth,
        maxDisplayHeight);
  }

  /**
   * This float overload is public here, whereas WebRTC keeps it private.
   */
  public static Point getDisplaySize(float minVisibleFraction, float videoAspectRatio, int maxDisplayWidth,
      int maxDisplayHeight) {
    if (minVisibleFraction == 0 || videoAspectRatio == 0) return new Point(maxDisplayWidth, maxDisplayHeight);
    final int width = Math.min(maxDisplayWidth, Math.round(maxDisplayHeight / minVisibleFraction * videoAspectRatio));
    final int height = Math.min(maxDisplayHeight, Math.round(maxDisplayWidth / minVisibleFraction / videoAspectRatio));
    return new Point(width, height);
  }

  private static float convertScalingTypeToVisibleFraction(ScalingType scalingType) {
    switch (scalingType) {
      case SCALE_ASPECT_FIT:
        return 1.0f;
      case SCALE_ASPECT_FILL:
        return 0.0f;
      case SCALE_ASPECT_BALANCED:
        return BALANCED_VISIBLE_FRACTION;
      default:
        throw new IllegalArgumentException();
    }
  }
}
