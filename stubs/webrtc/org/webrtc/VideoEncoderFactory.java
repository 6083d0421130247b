// Stand-in for org.webrtc.VideoEncoderFactory: plain JVM, no native code (type only).
package org.webrtc;

public interface VideoEncoderFactory {}
