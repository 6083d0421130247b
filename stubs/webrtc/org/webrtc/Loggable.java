// Stand-in for org.webrtc.Loggable: plain JVM, no native code.
package org.webrtc;

public interface Loggable {
  void onLogMessage(String message, Logging.Severity severity, String tag);
}
