/*
 * Forwards WebRTC video frames to a sink that it holds only through a weak reference, so the sink
 * can be garbage-collected without being detached here. When rendering is disabled, it sends one
 * replacement frame and then drops every later frame until rendering is enabled again. The
 * replacement frame is built from the incoming frame's rotated size, rotation and timestamp.
 * Re-enabling rendering re-arms that single replacement frame for the next disabled period.
 */
package com.privator.core_av.view.renderer

import android.graphics.Matrix
import java.lang.ref.WeakReference
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Element responsible to move data between the [org.webrtc.VideoTrack] and the [org.webrtc.VideoSink]
 */
class ProxyVideoSink : VideoSink {

    private var target: WeakReference<VideoSink>? = null
    private var disableRender = false
    private var isRenderingBlack = false

    /**
     * Called when a frame is received
     *
     * @param frame received
     */
    @Synchronized
    override fun onFrame(frame: VideoFrame) {
        if (target == null) return
        if (disableRender) {
            // isRenderingBlack makes sure the replacement frame goes out only once per disabled
            // period, not once per incoming frame.
            if (isRenderingBlack) return
            target?.get()?.onFrame(toBlack(frame))
            isRenderingBlack = true
            return
        }

        target?.get()?.onFrame(frame)
    }

    /**
     * Sets the target sink
     *
     * @param target [org.webrtc.VideoSink]
     */
    @Synchronized
    fun setTarget(target: VideoSink?) {
        // A null target makes onFrame return at once. A collected target makes get() return null,
        // so frames are then dropped silently.
        this.target = if (target != null) WeakReference(target) else null
    }

    /**
     * Disable/Enable rendering
     *
     * @param disable true if the render has to be disabled, false otherwise
     */
    @Synchronized
    fun disableRendering(disable: Boolean) {
        disableRender = disable
        // Clearing the flag here means the next call with true sends a fresh replacement frame.
        if (!disableRender) isRenderingBlack = false
    }

    private fun toBlack(frame: VideoFrame): VideoFrame {
        val buffer: VideoFrame.TextureBuffer = TextureBufferImpl(frame.rotatedWidth, frame.rotatedHeight,
                VideoFrame.TextureBuffer.Type.RGB,
                0,
                Matrix(), null, null, null)
        return VideoFrame(buffer, frame.rotation, frame.timestampNs)
    }
}
