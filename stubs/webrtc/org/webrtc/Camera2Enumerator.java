// Stand-in for org.webrtc.Camera2Enumerator: plain JVM, no camera; lists a back camera "0" and a front camera "1".
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
  final Context context;

  public Camera2Enumerator(Context context) {
    super("0", "1");
    this.context = context;
  }

  public static boolean isSupported(Context context) {
    return true;
  }
}
