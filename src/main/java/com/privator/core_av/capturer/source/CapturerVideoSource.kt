package com.privator.core_av.capturer.source

import com.privator.core_av.capturer.video.CapturerVideo
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

/**
 * Capturer video source
 */
interface CapturerVideoSource : CapturerVideo {

    /**
     * Video source
     */
    val videoSource: VideoSource?

    /**
     * Video capturer
     */
    val videoCapturer: VideoCapturer?
}
