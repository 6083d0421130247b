/*
 * Common contract for the view-based renderers, so callers can treat either as a WebRTC VideoSink
 * that also receives SurfaceHolder callbacks. A renderer is expected to be initialized with a
 * shared EGL context before frames are fed to it, and released when done; init may follow release
 * to reuse it. Frame-rate control, pausing, mirroring, scaling and frame listeners are all
 * declared here, so callers need not know which view type they hold.
 */
package com.privator.core_av.view.renderer

import android.view.SurfaceHolder
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

/**
 * Interface for all renderer class to implement
 */
interface ViewRenderer : VideoSink, SurfaceHolder.Callback {
    /**
     * Initialize this class, sharing resources with `sharedContext`. The custom `drawer` will be used for drawing frames on the EGLSurface. This class is responsible for calling release() on
     * `drawer`. It is allowed to call init() to reinitialize the renderer after a previous init()/release() cycle.
     */
    fun init(sharedContext: EglBase.Context, rendererEvents: RendererCommon.RendererEvents)

    /**
     * Release all resources. All already posted frames will be rendered first.
     */
    fun release()

    /**
     * Set how the video will fill the allowed layout area.
     */
    fun setScalingType(scalingType: RendererCommon.ScalingType)

    /**
     * Resets any image being rendered and replaces it with a black
     * frame.
     */
    fun clearImage()

    /**
     * Limit render framerate.
     *
     * @param fps Limit render framerate to this value, or use Float.POSITIVE_INFINITY to disable fps
     * reduction.
     */
    fun setFpsReduction(fps: Float)

    /**
     * Add a listener which will be called for every frame that is rendered (even if it is dropped in order to match the refresh rate.).
     */
    fun addFrameListener(frameListener: EglRenderer.FrameListener) {
        // The default scale of 1.0 asks for frames at full size; implementers only supply the
        // two-argument version.
        addFrameListener(frameListener, 1.0f)
    }

    /**
     * Add a listener which will be called for every frame that is rendered (even if it is dropped in order to match the refresh rate.).
     */
    fun addFrameListener(frameListener: EglRenderer.FrameListener, scale: Float)

    /**
     * Remove any listener previously added by addFrameListener().
     */
    fun removeFrameListener(frameListener: EglRenderer.FrameListener)

    /**
     * Use this function to set the render to render at the defined frame rate.
     */
    fun disableFpsReduction()

    /**
     * Use this function to pause the render.
     */
    fun pauseVideo()

    /**
     * Mirrors the rendered output.
     *
     * @param mirror set to true in order to mirror the rendered output
     */
    fun setMirror(mirror: Boolean)

    /**
     * Enables/disables HW scaler.
     *
     * @param enabled if `true` HW scaler is enabled otherwise disabled
     */
    fun setEnableHardwareScaler(enabled: Boolean)
}
