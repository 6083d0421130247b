/*
 * Shows WebRTC frames in a TextureView by handing drawing to an EglRenderer and doing the
 * measuring and cropping itself. Frames arrive in onFrame on whatever thread delivers them. There
 * the rotated size and rotation are recorded under layoutLock, first-frame and resolution events
 * are reported, and a surface-size update plus a relayout are posted to the main thread. Measure,
 * layout and surface callbacks run on the main thread and read the same fields under the lock. The
 * EGL surface is created when the texture becomes available and is released synchronously when it
 * is destroyed.
 */
package com.privator.core_av.view.renderer

import android.content.Context
import android.content.res.Resources
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView
import com.badoo.mobile.util.WeakHandler
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.utils.logging.CoreLogger
import java.util.concurrent.CountDownLatch
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.EglRenderer.FrameListener
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon.GlDrawer
import org.webrtc.RendererCommon.RendererEvents
import org.webrtc.RendererCommon.ScalingType
import org.webrtc.RendererCommon.VideoLayoutMeasure
import org.webrtc.ThreadUtils
import org.webrtc.VideoFrame

/**
 * A [android.view.TextureView] implementation for displaying scaled and rotated VideoFrame.s
 */
class TextureViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextureView(context, attrs), ViewRenderer, TextureView.SurfaceTextureListener {

    /**
     * Turns the measure specs and the current rotated frame size into the view's measured size in
     * onMeasure; setScalingType changes how it fits.
     */
    private val videoLayoutMeasure = VideoLayoutMeasure()
    private val eglRenderer: EglRenderer = EglRenderer(resourceName)
    private var rendererEvents: RendererEvents? = null
    /**
     * Guards the frame size, rotation, pause flag and first-frame flag, which are written on the
     * frame thread and read on the main thread.
     */
    private val layoutLock = Any()

    /**
     * When true, incoming frames skip size tracking and event reporting; it is set by pauseVideo
     * or by an fps of exactly 0.
     */
    private var isRenderingPaused = false
    private var isFirstFrameRendered = false
    private var rotatedFrameWidth = 0
    private var rotatedFrameHeight = 0
    private var frameRotation = 0
    /**
     * Set by setEnableHardwareScaler; while false, updateSurfaceSize only resets the surface size
     * to 0 and the transform to identity.
     */
    private var enableFixedSize = false
    /**
     * Last size applied through adjustAspectRatio; resetting it to 0 makes the next nonzero size
     * count as a change and be applied again.
     */
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    /**
     * Carries work from the frame thread to the main thread, where updateSurfaceSize and
     * requestLayout must run.
     */
    private var mainHandler = WeakHandler()

    init {
        // Registering itself makes the texture callbacks below create and release the EGL surface.
        surfaceTextureListener = this
    }

    /**
     * Crops the frame to the view's aspect ratio. Example: a 1920x1080 frame (ratio 1.78) in a
     * 500x1000 view (ratio 0.5) takes the wider branch, giving 540x1080, which is then clamped to
     * 500x1000.
     */
    private fun updateSurfaceSize() {
        ThreadUtils.checkIsOnMainThread()
        synchronized(layoutLock) {
            if (enableFixedSize && rotatedFrameWidth != 0 && rotatedFrameHeight != 0 && getWidth() != 0 && getHeight() != 0) {
                val layoutAspectRatio = width.toFloat() / height
                val frameAspectRatio = rotatedFrameWidth.toFloat() / rotatedFrameHeight
                val drawnFrameWidth: Int
                val drawnFrameHeight: Int
                // A frame wider than the layout keeps its full height and trims its width;
                // otherwise it keeps its full width and trims its height.
                if (frameAspectRatio > layoutAspectRatio) {
                    drawnFrameWidth = (rotatedFrameHeight * layoutAspectRatio).toInt()
                    drawnFrameHeight = rotatedFrameHeight
                } else {
                    drawnFrameWidth = rotatedFrameWidth
                    drawnFrameHeight = (rotatedFrameWidth / layoutAspectRatio).toInt()
                }
                // The drawn size never exceeds the view's own size.
                val width: Int = Math.min(getWidth(), drawnFrameWidth)
                val height: Int = Math.min(getHeight(), drawnFrameHeight)
                logMessage("updateSurfaceSize. Layout size: " + width + "x" + height + ", frame size: " +
                        rotatedFrameWidth + "x" + rotatedFrameHeight + ", requested surface size: " +
                        width + "x" + height + ", old surface size: " + surfaceWidth + "x" +
                        surfaceHeight)
                // The transform is rebuilt only when the clamped size actually changes, so
                // repeated layouts with the same size do nothing.
                if (width != surfaceWidth || height != surfaceHeight) {
                    surfaceWidth = width
                    surfaceHeight = height
                    adjustAspectRatio(width, height)
                }
            } else {
                surfaceHeight = 0
                surfaceWidth = surfaceHeight
                setTransform(null)
            }
        }
    }

    /**
     * Builds a scale-and-translate matrix from the cropped size.
     * Example: a 1000x500 view with a 500x500 child gives a proportion of 1 and newHeight 1000.
     * That is not below 500, so the extents become 500 and 500, the offsets 250 and 0, and the
     * scale 0.5 by 1.
     */
    private fun adjustAspectRatio(childWidth: Int, childHeight: Int) {
        // Get the width and height of the parent (TextureView)
        val parentWidth = width
        val parentHeight = height
        // The aspect ratio of the video frame
        val videoProportion = childHeight.toDouble() / childWidth.toDouble()
        var newWidth: Int
        var newHeight: Int
        newHeight = (parentWidth * videoProportion).toInt()
        // Picks whether the horizontal or the vertical extent fills the parent, based on how the
        // proportion scales the parent width.
        if (parentHeight > newHeight) {
            newWidth = parentWidth
        } else {
            newHeight = parentHeight
            newWidth = (parentHeight / videoProportion).toInt()
        }
        val xOff = (parentWidth - newWidth) / 2
        val yOff = (parentHeight - newHeight) / 2
        logMessage("video=" + childWidth + "x" + childHeight +
                " view=" + parentWidth + "x" + parentHeight +
                " newView=" + newWidth + "x" + newHeight +
                " off=" + xOff + "," + yOff)
        // Set transform
        val txform = Matrix()
        getTransform(txform)
        txform.setScale(newWidth.toFloat() / parentWidth, newHeight.toFloat() / parentHeight)
        // Translating by half the leftover space centers the scaled content in the view.
        txform.postTranslate(xOff.toFloat(), yOff.toFloat())
        setTransform(txform)
    }

    /**
     * Prefix for the EglRenderer name. A view with no resource entry makes getResourceEntryName
     * throw NotFoundException, which yields the empty prefix.
     */
    private val resourceName: String
        private get() {
            return try {
                getResources().getResourceEntryName(getId()) + ": "
            } catch (e: Resources.NotFoundException) {
                ""
            }
        }

    /**
     * Runs on the frame thread. The first-frame event fires once per init. A change in size or
     * rotation fires one event and schedules a surface update and relayout.
     */
    private fun updateFrameDimensionsAndReportEvents(frame: VideoFrame) {
        synchronized(layoutLock) {
            if (!isRenderingPaused) {
                if (!isFirstFrameRendered) {
                    isFirstFrameRendered = true
                    logMessage("Reporting first rendered frame.")
                    if (rendererEvents != null) {
                        rendererEvents!!.onFirstFrameRendered()
                    }
                }
                if (rotatedFrameWidth != frame.rotatedWidth || rotatedFrameHeight != frame.rotatedHeight || frameRotation != frame.rotation) {
                    logMessage("Reporting frame resolution changed to " + frame.rotatedWidth + "x" + frame.rotatedHeight + " with rotation " + frame.rotation)
                    if (rendererEvents != null) {
                        rendererEvents!!.onFrameResolutionChanged(frame.rotatedWidth, frame.rotatedHeight, frame.rotation)
                    }
                    rotatedFrameWidth = frame.rotatedWidth
                    rotatedFrameHeight = frame.rotatedHeight
                    frameRotation = frame.rotation
                    // Posted because updateSurfaceSize asserts it is on the main thread.
                    // requestLayout makes onMeasure pick up the new frame size.
                    mainHandler.post {
                        updateSurfaceSize()
                        requestLayout()
                    }
                }
            }
        }
    }

    private fun logMessage(message: String) {
        // Needs PrivatorCoreAV.instance to be set, because the non-null assertion throws otherwise.
        val logger = (PrivatorCoreAV.instance!! as PrivatorCoreAV).logger
        logger?.error(CoreLogger.STREAM_VIDEO_VIEW, message = "TextureViewRenderer\n$message")
    }

    /**
     * Initialize this class, sharing resources with `sharedContext`. The custom `drawer` will be used for drawing frames on the EGLSurface. This class is responsible for calling release() on
     * `drawer`. It is allowed to call init() to reinitialize the renderer after a previous init()/release() cycle.
     */
    override fun init(sharedContext: EglBase.Context, rendererEvents: RendererEvents) {
        // Uses a plain EGL configuration and a GlRectDrawer for callers that need no custom
        // drawing.
        init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, GlRectDrawer())
    }

    /**
     * Initialize this class, sharing resources with `sharedContext`. The custom `drawer` will be used for drawing frames on the EGLSurface. This class is responsible for calling release() on
     * `drawer`. It is allowed to call init() to reinitialize the renderer after a previous init()/release() cycle.
     */
    fun init(sharedContext: EglBase.Context,
             rendererEvents: RendererEvents,
             configAttributes: IntArray,
             drawer: GlDrawer) {
        ThreadUtils.checkIsOnMainThread()
        this.rendererEvents = rendererEvents
        // Resetting these values makes the first-frame and resolution events fire again after a
        // re-init.
        synchronized(layoutLock) {
            isFirstFrameRendered = false
            rotatedFrameWidth = 0
            rotatedFrameHeight = 0
            frameRotation = 0
        }
        eglRenderer.init(sharedContext, configAttributes, drawer)
    }

    /**
     * Release all resources. All already posted frames will be rendered first.
     */
    override fun release() {
        eglRenderer.release()
    }

    /**
     * Add a listener which will be called for every frame that is rendered (even if it is dropped in order to match the refresh rate.).
     */
    fun addFrameListener(listener: FrameListener, scale: Float, drawerParam: GlDrawer) {
        eglRenderer.addFrameListener(listener, scale, drawerParam)
    }

    /**
     * Add a listener which will be called for every frame that is rendered (even if it is dropped in order to match the refresh rate.).
     */
    override fun addFrameListener(frameListener: FrameListener, scale: Float) {
        eglRenderer.addFrameListener(frameListener, scale)
    }

    /**
     * Remove any listener previously added by addFrameListener().
     */
    override fun removeFrameListener(frameListener: FrameListener) {
        eglRenderer.removeFrameListener(frameListener)
    }

    /**
     * Enables/disables HW scaler.
     *
     * @param enabled if `true` HW scaler is enabled otherwise disabled
     */
    override fun setEnableHardwareScaler(enabled: Boolean) {
        ThreadUtils.checkIsOnMainThread()
        enableFixedSize = enabled
        // Recomputes the crop at once, so turning the scaler off resets the surface size and the
        // transform right away.
        updateSurfaceSize()
    }

    override fun setMirror(mirror: Boolean) {
        eglRenderer.setMirror(mirror)
    }

    /**
     * Set how the video will fill the allowed layout area.
     */
    override fun setScalingType(scalingType: ScalingType) {
        ThreadUtils.checkIsOnMainThread()
        videoLayoutMeasure.setScalingType(scalingType)
        // The new scaling type only takes effect in the next onMeasure, so a layout pass is
        // requested.
        requestLayout()
    }

    /**
     * Set how the video will fill the allowed layout area.
     */
    fun setScalingType(scalingTypeMatchOrientation: ScalingType,
                       scalingTypeMismatchOrientation: ScalingType) {
        ThreadUtils.checkIsOnMainThread()
        videoLayoutMeasure.setScalingType(scalingTypeMatchOrientation, scalingTypeMismatchOrientation)
        requestLayout()
    }

    override fun setFpsReduction(fps: Float) {
        // An fps of 0 counts as paused, which stops event reporting; any other value resumes it
        // before the limit is passed on.
        synchronized(layoutLock) { isRenderingPaused = fps == 0f }
        eglRenderer.setFpsReduction(fps)
    }

    override fun disableFpsReduction() {
        // Clears the pause that setFpsReduction(0) or pauseVideo set, so events resume along with
        // rendering.
        synchronized(layoutLock) { isRenderingPaused = false }
        eglRenderer.disableFpsReduction()
    }

    override fun pauseVideo() {
        synchronized(layoutLock) { isRenderingPaused = true }
        eglRenderer.pauseVideo()
    }

    override fun onFrame(frame: VideoFrame) {
        // The frame size is recorded before the frame is handed on, so the events and the posted
        // relayout reflect the frame being drawn.
        updateFrameDimensionsAndReportEvents(frame)
        eglRenderer.onFrame(frame)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        ThreadUtils.checkIsOnMainThread()
        var scaledSize: Point
        // Until the first frame arrives, the rotated size is 0x0 and the measure falls back to
        // what the specs allow.
        synchronized(layoutLock) { scaledSize = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight) }
        setMeasuredDimension(scaledSize.x, scaledSize.y)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        ThreadUtils.checkIsOnMainThread()
        // The EglRenderer needs the laid-out aspect ratio to fit frames, and updateSurfaceSize
        // needs the new width and height.
        eglRenderer.setLayoutAspectRatio((right - left) / (bottom - top).toFloat())
        updateSurfaceSize()
    }

    /**
     * Comes from SurfaceHolder.Callback through ViewRenderer and repeats the steps of
     * onSurfaceTextureAvailable.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        ThreadUtils.checkIsOnMainThread()
        eglRenderer.createEglSurface(holder.surface)
        surfaceHeight = 0
        surfaceWidth = surfaceHeight
        updateSurfaceSize()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        ThreadUtils.checkIsOnMainThread()
        // Blocks the main thread until the EGL thread has released the surface, so the surface is
        // not drawn on after this callback returns.
        val completionLatch = CountDownLatch(1)
        eglRenderer.releaseEglSurface { completionLatch.countDown() }
        ThreadUtils.awaitUninterruptibly(completionLatch)
    }

    /**
     * Size changes are handled by onLayout, so nothing is done here.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        ThreadUtils.checkIsOnMainThread()
        // The SurfaceTexture is wrapped in a Surface for EGL; zeroing the stored size afterwards
        // forces the crop transform to be applied again.
        eglRenderer.createEglSurface(Surface(surfaceTexture))
        surfaceHeight = 0
        surfaceWidth = surfaceHeight
        updateSurfaceSize()
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        ThreadUtils.checkIsOnMainThread()
        val completionLatch = CountDownLatch(1)
        eglRenderer.releaseEglSurface { completionLatch.countDown() }
        ThreadUtils.awaitUninterruptibly(completionLatch)
        // Returning true tells TextureView that the SurfaceTexture may be released, which is safe
        // only after the latch has confirmed the EGL surface is gone.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    override fun clearImage() {
        // Passed to the EglRenderer; the frame size and event state here are left unchanged.
        eglRenderer.clearImage()
    }

    companion object {
        private const val TAG = "TextureViewRenderer"
    }
}
