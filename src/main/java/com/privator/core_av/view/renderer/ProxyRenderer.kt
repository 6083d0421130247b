package com.privator.core_av.view.renderer

import java.lang.ref.WeakReference
import org.webrtc.VideoRenderer

/**
 * Proxy renderer forwarding video frames to a weakly referenced target
 */
class ProxyRenderer : VideoRenderer.Callbacks {
    private var target: WeakReference<VideoRenderer.Callbacks>? = null

    /**
     * Synchronized with setTarget, so a frame is never forwarded while the target is being
     * replaced.
     */
    @Synchronized
    override fun renderFrame(frame: VideoRenderer.I420Frame) {
        if (target == null) {
            VideoRenderer.renderFrameDone(frame)
            return
        }
        // A target that has been garbage-collected still gets its frame released here, so every
        // frame is either handed on or marked done.
        target?.get()?.renderFrame(frame) ?: VideoRenderer.renderFrameDone(frame)
    }

    /**
     * Sets the target.
     * @param target the target
     * @return this renderer
     */
    @Synchronized
    fun setTarget(target: VideoRenderer.Callbacks): ProxyRenderer {
        this.target = WeakReference(target)
        return this
    }

}
