/*
 * Captures the device screen through WebRTC's ScreenCapturerAndroid into a screencast video source
 * and publishes it as a track on a local media stream. doStart shows CapturerScreenDialog and
 * marks the start pending; the dialog calls onPermissionGranted with the projection intent, which
 * builds the source, the capturer and the track, or onPermissionDenied, which destroys everything.
 * An orientation listener registered by doStart swaps width and height of both qualities when the
 * display turns to landscape, and the other methods that apply a format do the same swap from the
 * shared orientation field. A media projection stop destroys the capturer and reports an error.
 */
package com.privator.core_av.capturer.source.screen

import android.content.Context
import android.content.Intent
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.Point
import android.hardware.SensorManager
import android.media.projection.MediaProjection
import android.os.Build
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.privator.android_common.cached
import com.privator.android_common.getValue
import com.privator.android_common.setValue
import com.privator.core_av.Stream
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerStartException
import com.privator.core_av.capturer.CapturerState
import com.privator.core_av.capturer.impl.BaseCapturer
import com.privator.core_av.capturer.impl.WebRtcFrameCapturer
import com.privator.core_av.capturer.video.CapturerVideoQuality
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * MediaProjection, which the screen capturer relies on, exists from API 21.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class CapturerScreenVideoImpl(context: AppCompatActivity, stream: Stream? = null, videoSource: VideoSource? = null,
                                       videoCapturer: ScreenCapturerAndroid?, observer: CapturerObserver? = null) : BaseCapturer<CapturerScreenVideoImpl>(context), CapturerScreenVideoSource, CapturerScreenDialog.Listener {

    /**Runs when mediaProjection is being stolen from the capturer*/
    private var projectionCallback by cached {
        // Called when the media projection ends. pendingStart is cleared so a later resume does
        // not try to start again, and the capturer is torn down (DESTROYED) before the error is
        // reported.
        object : MediaProjection.Callback() {
            override fun onStop() {
                pendingStart = false
                doDestroy()
                observable.onCapturerError(this@CapturerScreenVideoImpl, CapturerException("Capturer has been stolen"))
            }
        }
    }

    /**
     * Saved by doPause and restored by doResume when no start is pending.
     */
    private var wasVideoEnabled: Boolean = true

    /**
     * The surface helper runs on a thread named after this capturer's id and needs
     * core.rootEglBase set.
     */
    internal var surfaceHandler: SurfaceTextureHelper? by cached { SurfaceTextureHelper.create("screenCapturerVideoThread$id", core.rootEglBase!!.eglBaseContext) }
    /**
     * Last enable request; null until setVideoEnabled runs, and applied to the track in
     * onPermissionGranted.
     */
    private var videoEnabled: Boolean? = null
    private var videoTrack: VideoTrack? = null

    /**
     * Qualities are stored portrait-wise (720 wide, 1280 high) and swapped when applied in
     * landscape.
     */
    private var renderingQuality: CapturerVideoQuality = CapturerVideoQuality(720, 1280, 30)
    private var maxOutputQuality: CapturerVideoQuality = CapturerVideoQuality(720, 1280, 15)

    internal var dialog: CapturerScreenDialog? = null

    override var videoSource: VideoSource? = null
    override var videoCapturer: ScreenCapturerAndroid? = null
    private var frameObserver: WebRtcFrameCapturer? = null

    /**
     * Last applied orientation as a Configuration ORIENTATION value; 0 until doStart reads it.
     */
    private var orientation = 0
    /**
     * Set while the permission dialog awaits an answer; doResume runs doStart again while it is
     * set.
     */
    private var pendingStart = false

    init {
        this.videoSource = videoSource
        this.videoCapturer = videoCapturer

        if (observer != null) observable.addObserver(observer)
        // Without a stream a new Stream with a local media stream named after id is created, so
        // stream is non-null after construction.
        if (stream == null) {
            this.stream = Stream(false)
            this.stream!!.mediaStream = core.peerConnectionFactory.createLocalMediaStream("ARDAMSv$id")
        } else this.stream = stream
    }

    //================================================================================
    // Internal methods
    //================================================================================

    @Suppress("DEPRECATION")
    private fun getDisplayRotation(context: Context): Int {
        // Maps display rotation to a Configuration orientation: 0 and 180 degrees give portrait,
        // 90 and 270 landscape, anything else -1.
        return when ((context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation) {
            Surface.ROTATION_0,
            Surface.ROTATION_180 -> ORIENTATION_PORTRAIT
            Surface.ROTATION_90,
            Surface.ROTATION_270 -> ORIENTATION_LANDSCAPE
            else -> -1
        }
    }

    private fun startCapture() {
        // Does nothing while isRunning() is true, so only a stopped capture is started.
        if (this.isRunning()) return
        core.logger?.debug(CoreLogger.CAPTURER, message = "Capturing with format $renderingQuality")
        // Example: renderingQuality 720x1280 at 30 fps in landscape starts capture at 1280x720 at
        // 30 fps, and output 720x1280 at 15 fps is adapted as 1280x720 at 15 fps.
        val realWidth = if (orientation == ORIENTATION_LANDSCAPE) renderingQuality.height else renderingQuality.width
        val realHeight = if (orientation == ORIENTATION_LANDSCAPE) renderingQuality.width else renderingQuality.height
        val realOutputWidth = if (orientation == ORIENTATION_LANDSCAPE) maxOutputQuality.height else maxOutputQuality.width
        val realOutputHeight = if (orientation == ORIENTATION_LANDSCAPE) maxOutputQuality.width else maxOutputQuality.height

        videoCapturer?.startCapture(realWidth, realHeight, renderingQuality.fps)
        videoSource?.adaptOutputFormat(realOutputWidth, realOutputHeight, maxOutputQuality.fps)
    }

    /**
     * Shows the screen capture permission dialog, using a lower quality on narrow displays
     *
     * @param activity the activity hosting the dialog
     */
    private fun showCaptureDialog(activity: AppCompatActivity) {
        val metrics = Point()
        activity.windowManager.defaultDisplay.getSize(metrics)
        // Displays narrower than 720 px drop both capture and output to 480x640, with the default
        // frame rate of CapturerVideoQuality.
        if (metrics.x < 720) {
            this.renderingQuality = CapturerVideoQuality(480, 640)
            this.maxOutputQuality = CapturerVideoQuality(480, 640)
        }
        // The dialog is shown with this capturer's id as its tag and answers through
        // onPermissionGranted or onPermissionDenied.
        dialog = CapturerScreenDialog()
        dialog!!.setListener(this)
        dialog!!.show(activity.supportFragmentManager, this.id)
    }

    private fun ensureVideoSource(videoSource: VideoSource?): VideoSource {
        // Screencast sources (argument true); a disposed source throws on state() and is replaced.
        return if (videoSource == null) core.peerConnectionFactory.createVideoSource(true)
        else try {
            videoSource.state(); videoSource
        } catch (e: Throwable) {
            core.peerConnectionFactory.createVideoSource(true)
        }
    }

    private fun createScreenCapturer(screenCapturer: ScreenCapturerAndroid?, intent: Intent): ScreenCapturerAndroid {
        // A given capturer is returned unchanged; a new one is bound to projectionCallback and
        // initialised with a frame observer wrapping videoSource, so the source must be ensured
        // first or the !! throws.
        return screenCapturer ?: ScreenCapturerAndroid(intent, projectionCallback).also {
            frameObserver = WebRtcFrameCapturer(videoSource!!, surfaceHandler)
            it.initialize(surfaceHandler, activityRef?.get()!!.applicationContext, frameObserver)
        }
    }

    private fun dismissDialog() {
        dialog?.dismiss()
        dialog?.setListener(null)
        dialog = null
    }

    //================================================================================
    // CapturerScreenVideoSource Interface
    //================================================================================

    /**
     * Is video enabled
     *
     * @return a boolean
     */
    override fun isVideoEnabled(): Boolean = videoEnabled == true || stream?.isVideoMuted == false

    /**
     * Change the state of the video track (enable/disable)
     *
     * @param enabled a boolean
     */
    override fun setVideoEnabled(enabled: Boolean) {
        videoEnabled = enabled
        stream?.setVideoEnabled(enabled)
    }

    /**
     * Stops and releases the capturer, its video source and its surface helper
     */
    override fun doDestroy() {
        // Besides the capture chain this stops the orientation listener, closes the dialog and
        // drops projectionCallback. Dispose errors are swallowed by runCatching, so the state
        // still ends as DESTROYED.
        core.logger?.info(CoreLogger.CAPTURER, message = "Capturer disposing")
        // Stop errors are ignored so teardown always goes on. The track leaves the stream, so a
        // later start makes a new one.
        try {
            setVideoEnabled(false)
            videoTrack?.let { stream?.mediaStream?.removeTrack(it) }
            videoCapturer?.stopCapture()
        } catch (ignored: Exception) {
        }
        orientationListener?.disable()
        orientationListener = null
        dismissDialog()
        runCatching {
            videoCapturer?.dispose()
            frameObserver?.markStopped()
            videoSource?.dispose()
        }
        surfaceHandler?.dispose()
        surfaceHandler = null
        videoCapturer = null
        videoSource = null
        videoTrack = null
        projectionCallback = null
        setState(CapturerState.DESTROYED)
    }

    /**
     * Stores the quality even with no capturer yet; startCapture applies it later.
     */
    override fun setVideoRenderingQuality(quality: CapturerVideoQuality): CapturerScreenVideoImpl {
        this.renderingQuality = quality
        // As in startCapture, width and height are swapped in landscape.
        if (orientation == ORIENTATION_LANDSCAPE) this.videoCapturer?.changeCaptureFormat(quality.height, quality.width, quality.fps)
        else this.videoCapturer?.changeCaptureFormat(quality.width, quality.height, quality.fps)
        return this
    }

    override fun setMaxVideoOutputQuality(quality: CapturerVideoQuality): CapturerScreenVideoImpl {
        this.maxOutputQuality = quality
        // Example: in landscape, 720x1280 at 15 fps is adapted as 1280x720 at 15 fps.
        if (orientation == ORIENTATION_LANDSCAPE) this.videoSource?.adaptOutputFormat(quality.height, quality.width, quality.fps)
        else this.videoSource?.adaptOutputFormat(quality.width, quality.height, quality.fps)
        return this
    }

    private var orientationListener: OrientationEventListener? = null

    /**
     * Resumes a running capture, otherwise asks for the screen capture permission
     * and starts following the device orientation
     */
    override fun doStart() {
        // With no activity the capturer is destroyed and a start error reported.
        activityRef?.get()?.let { activity ->
            if (isRunning()) {
                core.logger?.info(CoreLogger.CAPTURER, message = "Capturer resumed")
                setState(CapturerState.RESUMED)
                observable.onCapturerResumed(this)
            } else {
                core.logger?.info(CoreLogger.CAPTURER, message = "Starting capturer")
                // The start stays pending until the user answers the consent dialog.
                pendingStart = true
                showCaptureDialog(activity)
                // The listener is registered once; a later start while one exists only shows the
                // dialog again.
                if (orientationListener != null) return

                // Starts from the configuration's orientation, so sensor events act only once the
                // device has turned.
                orientation = activity.resources.configuration.orientation
                orientationListener = object : OrientationEventListener(activity, SensorManager.SENSOR_DELAY_FASTEST) {
                    override fun onOrientationChanged(deg: Int) {
                        // Negative angles mean the orientation is unknown, for instance with the
                        // device lying flat, and are ignored.
                        if (deg < 0) return
                        // Sensor angles 46 to 135 and 226 to 315 count as landscape, the rest as
                        // portrait; 90 is landscape, 10 or 180 portrait.
                        val rotation = if (deg in 46..135 || deg in 226..315) ORIENTATION_LANDSCAPE else ORIENTATION_PORTRAIT
                        // Formats change only when the display rotation matches the sensor reading
                        // and differs from the last applied orientation, so each turn is applied
                        // once.
                        if (getDisplayRotation(activity) == rotation && rotation != orientation) {
                            val realWidth = if (rotation == ORIENTATION_LANDSCAPE) renderingQuality.height else renderingQuality.width
                            val realHeight = if (rotation == ORIENTATION_LANDSCAPE) renderingQuality.width else renderingQuality.height
                            val realOutputWidth = if (rotation == ORIENTATION_LANDSCAPE) maxOutputQuality.height else maxOutputQuality.width
                            val realOutputHeight = if (rotation == ORIENTATION_LANDSCAPE) maxOutputQuality.width else maxOutputQuality.height
                            videoCapturer?.changeCaptureFormat(realWidth, realHeight, renderingQuality.fps)
                            videoSource?.adaptOutputFormat(realOutputWidth, realOutputHeight, maxOutputQuality.fps)
                            orientation = rotation
                        }
                    }
                }.apply { enable() }
            }
        } ?: run {
            // State is set before doDestroy, which sets DESTROYED again at its end.
            setState(CapturerState.DESTROYED)
            doDestroy()
            observable.onCapturerError(this@CapturerScreenVideoImpl, CapturerStartException("Context is null!"))
        }
    }

    /**
     * Starts again a pending capture or restarts the paused one
     */
    override fun doResume() {
        // A pending start runs doStart again, which shows the dialog anew; otherwise the saved
        // enable state is restored and capture restarted.
        if (pendingStart) {
            pendingStart = false
            doStart()
        } else {
            setVideoEnabled(wasVideoEnabled)
            startCapture()
        }

        // RESUMED and the callback are reported on both paths, including when the start is still
        // pending.
        setState(CapturerState.RESUMED)
        observable.onCapturerResumed(this)
    }

    /**
     * Stops capturing and disables the video, remembering whether it was enabled
     */
    override fun doPause() {
        // Saved before disabling, so doResume can restore it.
        wasVideoEnabled = isVideoEnabled()
        setState(CapturerState.PAUSED)
        try {
            setVideoEnabled(false)
            videoCapturer?.stopCapture()
        } catch (ignored: Exception) {
        }
        observable.onCapturerPaused(this)
    }

    /**
     * Start
     *
     */
    override fun onPermissionGranted(intent: Intent) {
        pendingStart = false
        // The source comes first because createScreenCapturer wraps it; capture starts only for a
        // newly created capturer, and the track is built from the ensured source.
        videoSource = ensureVideoSource(videoSource)
        val needCapturerStart = videoCapturer == null
        videoCapturer = createScreenCapturer(videoCapturer, intent)
        if (needCapturerStart) startCapture()
        videoTrack = core.peerConnectionFactory.createVideoTrack("ARDAMSv$id", videoSource)

        dismissDialog()
        // If the stream is null or refuses the track, the capturer is destroyed and a start error
        // reported.
        if (stream?.mediaStream?.addTrack(videoTrack) == true) {
            core.logger?.info(CoreLogger.CAPTURER, message = "Capturer started")
            setState(CapturerState.STARTED)
            // Applies an enable request made before the track existed.
            videoEnabled?.let { videoTrack?.setEnabled(it) }
            observable.onCapturerStarted(this, stream!!)
        } else {
            doDestroy()
            observable.onCapturerError(this@CapturerScreenVideoImpl, CapturerStartException("Failed to create capture!"))
        }
    }

    //======================================================================
    // CapturerScreenDialog.Listener Interface
    //======================================================================
    override fun onPermissionDenied() {
        // Denial ends the capture: the dialog is closed, everything released and a start error
        // reported.
        dismissDialog()
        doDestroy()
        observable.onCapturerError(this, CapturerStartException("Permissions have not been granted!"))
    }
}
