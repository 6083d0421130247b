// Stand-in for org.webrtc.Camera2Enumerator: plain JVM, no camera; lists a back camera "0" and a front camera "1".
package org.webrtc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class Camera2Enumerator implements CameraEnumerator {
  private static final String BACK = "0";
  private static final String FRONT = "1";

  final Context context;

  public Camera2Enumerator(Context context) {
    this.context = context;
  }

  public static boolean isSupported(Context context) {
    return true;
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
