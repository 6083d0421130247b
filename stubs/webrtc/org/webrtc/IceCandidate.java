// Stand-in for org.webrtc.IceCandidate: plain JVM, no native code.
package org.webrtc;

import java.util.Arrays;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;
  public final String serverUrl;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
    this.serverUrl = "";
  }

  /**
   * The string ends at serverUrl here; WebRTC's version also appends the adapter type.
   */
  @Override
  public String toString() {
    return sdpMid + ":" + sdpMLineIndex + ":" + sdp + ":" + serverUrl;
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof IceCandidate)) return false;
    IceCandidate that = (IceCandidate) object;
    return sdpMLineIndex == that.sdpMLineIndex && java.util.Objects.equals(sdpMid, that.sdpMid)
        && java.util.Objects.equals(sdp, that.sdp);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {sdpMid, sdpMLineIndex, sdp});
  }
}
