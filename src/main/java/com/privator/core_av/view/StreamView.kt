package com.privator.core_av.view

import android.content.Context
import android.graphics.Bitmap
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.badoo.mobile.util.WeakHandler
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.view.renderer.ProxyVideoSink
import com.privator.core_av.view.renderer.ViewRenderer
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.VideoTrack
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmOverloads

abstract class StreamView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val isPlaying = AtomicBoolean(false)

    private var mStream: WeakReference<Stream>? = null

    private var mProxyRenderer: ProxyVideoSink? = null

    private var rendererEvents: RendererCommon.RendererEvents? = null

    private var detachedFromWindow = false

    /**
     * Started by captureFrame when needed and quit when the view leaves its window.
     */
    private var renderThread: HandlerThread? = null
    private var renderHandler: WeakHandler? = null

    var isRendering = false //true if some rendering is executing

    internal var viewObservers = OnViewStatusObservable()

    var currentScaleType = ScaleType.BALANCED

    internal abstract fun viewRenderer(): ViewRenderer

    internal lateinit var viewRenderer: ViewRenderer

    protected abstract fun inflateLayoutRes(): Int

    protected abstract fun handleAttributes(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)


    var isAudioPlaying = false //true if audio is enabled for rendering
    var frameHeght = 0
    var frameWidth = 0
    var frameRotation = 0

    init {
        View.inflate(context, inflateLayoutRes(), this)
        viewRenderer = viewRenderer()
        handleAttributes(context, attrs, defStyleAttr)
    }

    /**
     *  Releases the view. In case clearImage is true
     *  tries to clear any last rendered frame
     *  The paused flag annotates if visually has to stop or pause the stream
     */
    private fun release(clearImage: Boolean = true, paused: Boolean = false) {
        // Only the call that flips the flag from true to false does the teardown, so a second
        // pause or stop is a no-op and observers are notified once.
        if (isPlaying.compareAndSet(true, false)) {
            isRendering = false
            if (clearImage) viewRenderer.clearImage()
            viewRenderer.release()
            // Sink removal may throw on tracks already disposed; failures are swallowed so the
            // observer notification below still runs.
            try {
                mProxyRenderer?.setTarget(null)
                // The stream is held weakly, so if it was collected the sink cannot be detached
                // from its tracks here.
                mStream?.get()?.mediaStream?.videoTracks?.forEach {
                    it.removeSink(mProxyRenderer)
                }
                rendererEvents = null
                mProxyRenderer = null
            } catch (ignore: Throwable) {
            }

            if (paused) viewObservers.onRenderingPaused()
            else viewObservers.onRenderingStopped()
        }
    }

    /**
     * Start rendering for the specific stream
     */
    fun play(stream: Stream) {
        val coreAV: PrivatorCoreAV = (PrivatorCoreAV.instance!! as PrivatorCoreAV)

        // A second play while already playing only logs a warning; pause or stop must come first.
        if (isPlaying.compareAndSet(false, true)) {
            // Held weakly so the view does not keep a stream alive; resume and reattach replay
            // only while it is still reachable.
            mStream = WeakReference(stream)
            isAudioPlaying = !stream.isAudioMuted

            val videoTracks = stream.mediaStream?.videoTracks
            val videoTrack: VideoTrack?
            if ((videoTracks?.size ?: 0) > 0) {
                videoTrack = videoTracks?.get(0)

                rendererEvents = object : RendererCommon.RendererEvents {
                    override fun onFrameResolutionChanged(frameWidth: Int, frameHeight: Int, rotation: Int) {
                        // skip if resolution and rotation are unchanged
                        if (this@StreamView.frameWidth == frameWidth && this@StreamView.frameHeght == frameHeight && this@StreamView.frameRotation == rotation) return

                        viewObservers.onViewSizeChanged(frameWidth, frameHeight, rotation)
                        this@StreamView.frameWidth = frameWidth
                        this@StreamView.frameHeght = frameHeight
                        this@StreamView.frameRotation = rotation
                    }

                    override fun onFirstFrameRendered() {
                        isRendering = true
                        viewObservers.onFirstFrameRendered()
                    }
                }

                mProxyRenderer = ProxyVideoSink()

                // Throws if the shared EGL context has not been created yet.
                viewRenderer.init(coreAV.rootEglBase?.eglBaseContext!!, rendererEvents!!)
                mProxyRenderer!!.setTarget(viewRenderer)

                videoTrack?.addSink(mProxyRenderer)
                viewObservers.onRenderingStarted()
            }
        } else {
            coreAV.logger?.warn(CoreLogger.STREAM_VIDEO_VIEW, message = "The view is already rendering!! Pause/Stop the rendering and play again! ${stream.streamId}")
        }
    }

    fun addViewStatusObserver(viewObserver: OnViewStatusObserver) {
        viewObservers.addObserver(viewObserver)
    }

    fun removeViewStatusObserver(viewObserver: OnViewStatusObserver) {
        viewObservers.removeObserver(viewObserver)
    }

    fun removeAllObservers() {
        viewObservers.removeAllObservers()
    }

    fun captureFrame() {
        // observers are notified from the render thread
        if (renderThread == null) renderThread = HandlerThread("renderThread").apply { start() }.also { renderHandler = WeakHandler(it.looper) }
        if (isRendering && mStream?.get()?.isVideoMuted != true) {
            viewRenderer.addFrameListener(object : EglRenderer.FrameListener {
                override fun onFrame(bitmap: Bitmap?) {
                    val that = this
                    // The listener removes itself after the first frame, making each capture a
                    // one-shot.
                    renderHandler?.post(object : Runnable {
                        override fun run() {
                            viewObservers.onFrameCaptured(bitmap)
                            viewRenderer.removeFrameListener(that)
                        }
                    })
                }
            })
        } else renderHandler?.post(object : Runnable {
            override fun run() {
                viewObservers.onFrameCaptured(null)
            }
        })
    }

    /**
     * Starts/resumes rendering of the stream
     */
    fun resume() {
        val coreAV: PrivatorCoreAV = (PrivatorCoreAV.instance!! as PrivatorCoreAV)

        val stream = mStream?.get()
        // Resume replays the weakly held stream; after stop, or once the stream is collected, it
        // only logs an error.
        if (stream != null)
            play(stream)
        else
            coreAV.logger?.error(CoreLogger.STREAM_VIDEO_VIEW, message = "The stream is no longer attached to the view!")
    }

    /**
     * Pause the rendering leaving intact the last rendered image
     */
    fun pause() {
        // Keeps the last frame on screen and reports paused rather than stopped.
        release(false, true)
    }

    /**
     * Stops rendering detaching the stream from view and removing last image
     */
    fun stop() {
        release()
        // Dropping the reference means a later resume or window reattach has nothing to play.
        mStream?.clear()
        mStream = null
    }

    /**
     * Set the scale type for the rendering of the stream into the view
     * @param scaleType scale type to adopt in the rendering
     */
    fun setScaleType(scaleType: ScaleType) {
        currentScaleType = scaleType
        when (scaleType) {
            ScaleType.FIT -> viewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            ScaleType.FILL -> viewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            else -> viewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED)
        }
    }

    /**
     * Activate/deactivate audio track playing for the rendered stream
     * @param disable true to disable the audio playback in the renderer
     */
    fun disableAudioPlaying(disable: Boolean) {
        // Ignored while not playing, so the flag set here is not remembered for the next play.
        if (!isPlaying.get()) return
        isAudioPlaying = !disable
        val stream = mStream?.get() ?: return
        val mediaStream = stream.mediaStream ?: return
        // Track enabling is only toggled for remote streams; for local ones only the flag changes.
        if (stream.isRemote) {
            if (mediaStream.audioTracks != null)
                for (audioTrack in mediaStream.audioTracks) audioTrack.setEnabled(!disable)

        }
    }

    /**
     * Activate/deactivate video rendering of the stream
     * @param disable true to disable the video rendering of stream
     */
    fun disableVideoRendering(disable: Boolean) {
        if (!isPlaying.get()) return
        isRendering = !disable
        // The sink stops forwarding frames even for local streams, whose tracks stay enabled.
        mProxyRenderer?.disableRendering(disable)

        val stream = mStream?.get() ?: return
        val mediaStream = stream.mediaStream ?: return
        if (stream.isRemote) {
            if (mediaStream.videoTracks != null)
                for (videoTrack in mediaStream.videoTracks) videoTrack.setEnabled(!disable)
        }
    }

    /**
     * Set the mirror of renderer
     * @param enable true to mirror the rendered image
     */
    fun setMirror(enable: Boolean) {
        viewRenderer.setMirror(enable)
    }

    override fun onAttachedToWindow() {
        // Only a view that was playing when it left the window restarts, and only while its stream
        // is still reachable.
        if (detachedFromWindow) {
            mStream?.get()?.apply {
                play(this)
                detachedFromWindow = false
            }
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Captures already posted are still delivered; a later captureFrame starts a new thread.
        renderThread?.quitSafely()
        renderThread = null
        // Pausing here keeps the last frame and lets reattachment resume playback.
        if (!isPlaying.get()) return
        detachedFromWindow = true
        pause()
    }
}
