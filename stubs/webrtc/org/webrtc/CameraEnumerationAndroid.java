// Stand-in for org.webrtc.CameraEnumerationAndroid: plain JVM, no camera; holds CaptureFormat.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks the real class's size and framerate helper methods; standInFormats, which both enumerators
 * return for every known device, exists only here.
 */
public class CameraEnumerationAndroid {
  private static final int NV21 = 17; // android.graphics.ImageFormat.NV21

  public static class CaptureFormat {
    public static class FramerateRange {
      public int min;
      public int max;

      public FramerateRange(int min, int max) {
        this.min = min;
        this.max = max;
      }

      @Override
      public String toString() {
        return "[" + (min / 1000.0f) + ":" + (max / 1000.0f) + "]";
      }

      @Override
      public boolean equals(Object other) {
        if (!(other instanceof FramerateRange)) return false;
        FramerateRange that = (FramerateRange) other;
        return min == that.min && max == that.max;
      }

      @Override
      public int hashCode() {
        return 1 + 65537 * min + max;
      }
    }

    public final int width;
    public final int height;
    public final FramerateRange framerate;
    public final int imageFormat = NV21;

    public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
      this(width, height, new FramerateRange(minFramerate, maxFramerate));
    }

    public CaptureFormat(int width, int height, FramerateRange framerate) {
      this.width = width;
      this.height = height;
      this.framerate = framerate;
    }

    @Override
    public String toString() {
      return width + "x" + height + "@" + framerate;
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof CaptureFormat)) return false;
      CaptureFormat that = (CaptureFormat) other;
      return width == that.width && height == that.height && framerate.equals(that.framerate);
    }

    @Override
    public int hashCode() {
      return 1 + (width * 65497 + height) * 251 + framerate.hashCode();
    }
  }

  /** The formats every stand-in camera offers: 1280x720, 640x480, 320x240, each at 30 fps. */
  static List<CaptureFormat> standInFormats() {
    List<CaptureFormat> formats = new ArrayList<>();
    formats.add(new CaptureFormat(1280, 720, 30000, 30000));
    formats.add(new CaptureFormat(640, 480, 30000, 30000));
    formats.add(new CaptureFormat(320, 240, 30000, 30000));
    return formats;
  }
}
