// Stand-in for org.webrtc.Camera1Enumerator: plain JVM, no camera; lists a back and a front camera.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the same two fixed device names and the same three formats whatever the hardware, and
 * ignores captureToTexture, where the real enumerator queries the device's cameras.
 */
public class Camera1Enumerator implements CameraEnumerator {
  private final String back;
  private final String front;

  public Camera1Enumerator() {
    this(true);
  }

  public Camera1Enumerator(boolean captureToTexture) {
    this("Camera 0, Facing back, Orientation 90", "Camera 1, Facing front, Orientation 270");
  }

  /** The stand-in's two devices under the given names (Camera2Enumerator names them "0" and "1"). */
  Camera1Enumerator(String back, String front) {
    this.back = back;
    this.front = front;
  }

  @Override
  public String[] getDeviceNames() {
    return new String[] {back, front};
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return front.equals(deviceName);
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return back.equals(deviceName);
  }

  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    if (!isFrontFacing(deviceName) && !isBackFacing(deviceName)) return new ArrayList<>();
    return CameraEnumerationAndroid.standInFormats();
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraCapturer(deviceName, eventsHandler, this);
  }
}
