// Stand-in for org.webrtc.DataChannel: plain JVM, no native code (type only; never created here).
package org.webrtc;

public class DataChannel {
  DataChannel() {}
}
