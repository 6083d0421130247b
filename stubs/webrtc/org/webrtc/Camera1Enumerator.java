// Stand-in for org.webrtc.Camera1Enumerator: plain JVM, no camera; lists a back and a front camera.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class Camera1Enumerator implements CameraEnumerator {
  private static final String BACK = "Camera 0, Facing back, Orientation 90";
  private static final String FRONT = "Camera 1, Facing front, Orientation 270";

  final boolean captureToTexture;

  public Camera1Enumerator() {
    this(true);
  }

  public Camera1Enumerator(boolean captureToTexture) {
    this.captureToTexture = captureToTexture;
  }

  @Override
  public String[] getDeviceNames() {
    return new String[] {BACK, FRONT};
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return FRONT.equals(deviceName);
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return BACK.equals(deviceName);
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
