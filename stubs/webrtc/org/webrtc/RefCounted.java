// Stand-in for org.webrtc.RefCounted: plain JVM, no native code.
package org.webrtc;

public interface RefCounted {
  void retain();

  void release();
}
