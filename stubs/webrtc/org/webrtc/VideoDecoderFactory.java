// Stand-in for org.webrtc.VideoDecoderFactory: plain JVM, no native code (type only).
package org.webrtc;

public interface VideoDecoderFactory {}
