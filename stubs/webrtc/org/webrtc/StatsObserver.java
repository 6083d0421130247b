// Stand-in for org.webrtc.StatsObserver: plain JVM, no native code.
package org.webrtc;

public interface StatsObserver {
  void onComplete(StatsReport[] reports);
}
