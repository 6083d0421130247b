package com.privator.core_av.capturer.video.dispatcher

import android.graphics.SurfaceTexture
import android.os.Handler
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import com.privator.core_av.capturer.video.provider.FrameQuality

/**
 * Frame dispatcher helper to dispatch frames
 */
internal interface FrameDispatcher {

    /**
     * The state of the dispatcher
     */
    enum class State {
        /**
         * Expected order is initialize, start, stop and dispose, and dispose is terminal.
         */
        UNINITIALIZED,
        INITIALIZED,
        STARTED,
        STOPPED,
        DISPOSED
    }

    /**
     * Frame quality will be applied to input frame
     */
    var frameQuality: FrameQuality

    /**
     * Init the frame dispatcher
     */
    fun init()

    /**
     * Release the dispatcher
     */
    fun dispose()

    /**
     * Stop the dispatcher
     */
    fun stop()

    /**
     * Start the dispatcher
     */
    fun start()

    /**
     * Dispatch a new input frame
     * @param frame the input frame
     */
    fun dispatch(frame: YuvFrame)

    /**
     * Handler for processing data
     */
    val handler: Handler

    /**
     * The surface texture
     */
    val surfaceTexture: SurfaceTexture

    /**
     * The state
     */
    val state: State

    /**
     * Capture one next frame
     */
    fun captureFrame(onCaptureFrameListener: CaptureFrameListener)
}
