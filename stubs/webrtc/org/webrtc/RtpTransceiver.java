// Stand-in for org.webrtc.RtpTransceiver: plain JVM, no native code (type only; never created here).
package org.webrtc;

public class RtpTransceiver {
  protected RtpTransceiver() {}
}
