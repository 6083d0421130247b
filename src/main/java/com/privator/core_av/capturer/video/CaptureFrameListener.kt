package com.privator.core_av.capturer.video

/**
 * Interface called when capturing a frame
 */
interface CaptureFrameListener {
    /**
     * Called when frame is captured and successfully processed
     * @param image [VideoFrame] instance
     */
    fun onSuccess(image: VideoFrame)

    /**
     * Called when frame capture or processing fails
     * @param reason failure reason
     */
    fun onError(reason: String)
}
