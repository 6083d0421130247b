/*
 * Captures camera video into a WebRTC video source and publishes it as a video track on a local
 * media stream, reporting start, pause, resume and errors to the observers held by BaseCapturer.
 * doStart ensures a video source first, then a capturer built through a Camera2 or Camera1
 * enumerator and initialised with a WebRtcFrameCapturer that wraps the source. It then creates a
 * track, starts capture and adds the track to the stream. The camera events handler, pause, resume
 * and doDestroy share needsRestart, videoCapturer, videoSource and videoTrack; a disconnect sets
 * needsRestart so the next doResume replaces the camera. Quality queries read supportedFormats,
 * which createCapturer fills, and keep only formats of at least 30 fps with the 640x480 ratio.
 */
package com.privator.core_av.capturer.camera

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.privator.android_common.cached
import com.privator.android_common.getValue
import com.privator.android_common.setValue
import com.privator.core_av.Stream
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerFreezeException
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerStartException
import com.privator.core_av.capturer.CapturerState
import com.privator.core_av.capturer.impl.BaseCapturer
import com.privator.core_av.capturer.impl.WebRtcFrameCapturer
import com.privator.core_av.capturer.video.CapturerVideo
import com.privator.core_av.capturer.video.CapturerVideoQuality
import com.privator.core_av.capturer.video.camera.CapturerCameraVideo
import com.privator.core_av.capturer.video.camera.CapturerCameraVideoFeeder
import com.privator.core_av.capturer.video.camera.CapturerCameraVideoFeederChangedListener
import com.privator.core_av.logging.execute
import com.privator.core_av.logging.ratio
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid.CaptureFormat
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Capturer camera
 *
 * @param activity the current activity
 * @param videoSource the video source, can be passed null
 * @param localStream the stream to publish, can be passed null
 * @param observer the capturer observer, can be passed null
 */
class CameraCapturer(activity: AppCompatActivity,
                     localStream: Stream? = null,
                     videoSource: VideoSource? = null,
                     videoCapturer: CameraVideoCapturer? = null,
                     observer: CapturerObserver? = null) : BaseCapturer<CapturerCameraVideo>(activity), CapturerCameraVideoSource {

    /**
     * Private fields
     */
    private var needsRestart = false

    /**
     * Callbacks from the WebRTC camera. Errors and freezes tear the capturer down before
     * reporting, so observers get the error once the state is already DESTROYED; a disconnect only
     * pauses and flags a restart.
     */
    private val cameraEventsHandler = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraError(error: String?) {
            doDestroy()
            // A null message still produces an error, as a CapturerStartException with a fixed
            // text.
            val e = error?.let { CapturerException(error) } ?: CapturerStartException("An error occurred while opening camera")
            observable.onCapturerError(this@CameraCapturer, e)
        }

        override fun onCameraOpening(cameraName: String?) {
            // Opening a camera clears any pending restart flag.
            needsRestart = false
        }

        override fun onCameraDisconnected() {
            // doResume reads this flag to dispose the lost camera and create a new one instead of
            // restarting capture on it.
            needsRestart = true
            capturerState = CapturerState.PAUSED
            observable.onCapturerPaused(this@CameraCapturer)
        }

        override fun onCameraFreezed(error: String?) {
            doDestroy()
            val e = CapturerFreezeException(error ?: "The camera is frozen")
            observable.onCapturerError(this@CameraCapturer, e)
        }

        override fun onFirstFrameAvailable() {}

        override fun onCameraClosed() {}
    }

    /**
     * Video-enabled state saved by doPause and restored by doResume; true if the capturer was
     * never paused.
     */
    private var wasVideoEnabled = true

    /**
     * The surface helper runs on a thread named after this capturer's id and needs
     * core.rootEglBase set, otherwise the !! throws.
     */
    private val surfaceHandlerCache = cached {
        SurfaceTextureHelper.create("CapturerVideoThread$id", core.rootEglBase!!.eglBaseContext)
    }

    internal var surfaceHandler: SurfaceTextureHelper? by surfaceHandlerCache

    private var videoTrack: VideoTrack? = null
    /**
     * Formats per camera side, filled by createCapturer; the quality queries fall back to 640x480
     * at 30 fps when a side has no entry.
     */
    private val supportedFormats = mutableMapOf<CapturerCameraVideoFeeder, List<CaptureFormat>>()
    /**
     * Preferred side; createCapturer flips it when the device lacks that camera, and the switch
     * callback sets it on success.
     */
    private var feederCapturerCamera: CapturerCameraVideoFeeder = CapturerCameraVideoFeeder.FRONT_CAMERA
    override fun getFeederCapturerCamera() = feederCapturerCamera
    /**
     * captureQuality is what the camera is asked to deliver; maxOutputQuality is what the video
     * source adapts frames down to, by default at 15 instead of 30 fps.
     */
    private var captureQuality: CapturerVideoQuality = CapturerVideoQuality(640, 480, 30)
    private var maxOutputQuality: CapturerVideoQuality = CapturerVideoQuality(640, 480, 15)
    private var frameAdapter: WebRtcFrameCapturer? = null
    /**
     * Null until setVideoEnabled is called; while null, doStart leaves the new track's enabled
     * flag as created.
     */
    private var videoEnabledRequested: Boolean? = null
    private var feederChangedListener: CapturerCameraVideoFeederChangedListener? = null

    /**
     * Implementations
     */

    override var videoSource: VideoSource? = videoSource

    override var videoCapturer: CameraVideoCapturer? = videoCapturer

    // The capturer last initialised for capture; a given one counts as initialised by its owner.
    private var initializedCapturer: CameraVideoCapturer? = videoCapturer

    // init the capturer
    init {
        observer?.let { observable.addObserver(it) }
        // Without a localStream a new Stream with a local media stream named after id is created,
        // so stream is non-null after construction.
        if (localStream == null) {
            this.stream = Stream(false)
            this.stream!!.mediaStream = core.peerConnectionFactory.createLocalMediaStream("ARDAMSv$id")
        } else this.stream = localStream
    }

    /**
     * Check if we support video capture
     */
    private fun createCapturer(enumerator: CameraEnumerator): CameraVideoCapturer? {
        // Takes the first front-facing and first back-facing device name, records the formats of
        // each side found, and opens the preferred side, falling back to the other. Example:
        // FRONT_CAMERA preferred on a device with only a back camera switches feederCapturerCamera
        // to BACK_CAMERA and opens that camera.
        val deviceNames = enumerator.deviceNames

        // Try to find front facing camera
        val frontCameraDeviceName = deviceNames.firstOrNull { enumerator.isFrontFacing(it) }

        // Find back facing camera
        val backCameraDeviceName = deviceNames.firstOrNull { enumerator.isBackFacing(it) }

        // Without any camera you cannot capture video with this device!
        if (frontCameraDeviceName.isNullOrBlank() && backCameraDeviceName.isNullOrBlank()) return null

        // Store the supported formats
        if (!frontCameraDeviceName.isNullOrBlank()) supportedFormats[CapturerCameraVideoFeeder.FRONT_CAMERA] = enumerator.getSupportedFormats(frontCameraDeviceName)
        if (!backCameraDeviceName.isNullOrBlank()) supportedFormats[CapturerCameraVideoFeeder.BACK_CAMERA] = enumerator.getSupportedFormats(backCameraDeviceName)

        // The !! are reached only when the preferred name is blank, and the early return above
        // then guarantees the other name is non-blank.
        val cameraName = when (feederCapturerCamera) {
            CapturerCameraVideoFeeder.FRONT_CAMERA -> {
                if (frontCameraDeviceName.isNullOrBlank()) {
                    feederCapturerCamera = CapturerCameraVideoFeeder.BACK_CAMERA
                    backCameraDeviceName!!
                } else frontCameraDeviceName
            }
            CapturerCameraVideoFeeder.BACK_CAMERA -> {
                if (backCameraDeviceName.isNullOrBlank()) {
                    feederCapturerCamera = CapturerCameraVideoFeeder.FRONT_CAMERA
                    frontCameraDeviceName!!
                } else backCameraDeviceName
            }
            else -> ""
        }

        // cameraEventsHandler receives the errors, disconnects and freezes of the camera opened
        // here.
        return enumerator.createCapturer(cameraName, cameraEventsHandler)
    }

    /**
     * Ensure the capturer ready to go
     */
    private fun ensureCapturer(capturer: CameraVideoCapturer?): CameraVideoCapturer {
        // A fresh capturer needs the video source already ensured, because the frame adapter wraps
        // it; doStart therefore ensures the source before the capturer. One created by a quality
        // query is not initialised yet, so it is initialised here too.
        if (capturer == null || capturer !== initializedCapturer) {
            // Reached for a null capturer or one other than initializedCapturer. initCapturer
            // keeps a non-null videoCapturer, so the field, not the argument, is what gets
            // initialised. It needs an activity in activityRef, a non-null videoSource and a found
            // camera, otherwise a !! throws.
            initCapturer(activityRef?.get()!!)
            frameAdapter = WebRtcFrameCapturer(videoSource!!, surfaceHandler)
            videoCapturer!!.initialize(surfaceHandler, activityRef?.get()!!, frameAdapter)
            // Recording the initialised capturer makes later calls with it return at once instead
            // of initialising it twice.
            initializedCapturer = videoCapturer
            return videoCapturer!!
        }
        return capturer
    }

    /**
     * Ensure the video source
     */
    private fun ensureVideoSource(source: VideoSource?): VideoSource {
        // A missing source is replaced by a new non-screencast source (argument false).
        if (source == null) {
            return core.peerConnectionFactory.createVideoSource(false)
        } else {
            //test if it is disposed
            return try {
                // state() on a disposed native source throws; any Throwable means the source is
                // unusable, so a new one is created.
                source.state()
                source
            } catch (e: Throwable) {
                core.peerConnectionFactory.createVideoSource(false)
            }
        }
    }

    /**
     * Find Capturer
     *
     * @param context the app context
     */
    private fun initCapturer(context: Context) {
        // Creates a capturer only when none exists, and never while needsRestart is set. Camera2
        // is used when the device supports it.
        if (videoCapturer == null && !needsRestart) {
            val enumerator = if (Camera2Enumerator.isSupported(context)) {
                Camera2Enumerator(context)
            } else Camera1Enumerator(false) // capture in NV21 instead of OES texture
            // Null on a device without cameras; supportedFormats is filled as a side effect.
            videoCapturer = createCapturer(enumerator)
        }
    }

    /**
     * Apply capture format
     *
     */
    private fun applyCaptureFormat() {
        // Starts capture first when not running, then asks the camera for captureQuality; called
        // after a successful camera switch so the new camera uses the current format.
        if (!isRunning()) doStart()
        core.logger?.info(tag = CoreLogger.CAPTURER, message = "New capturing format $captureQuality")
        core.logger?.debug(tag = CoreLogger.CAPTURER, message = "New capturing format $captureQuality")
        videoCapturer?.changeCaptureFormat(captureQuality.width, captureQuality.height, captureQuality.fps)
    }

    private fun startCapture() {
        core.logger?.debug(tag = CoreLogger.CAPTURER, message = "Capturing with format $captureQuality")
        // Capture runs at captureQuality while the source scales frames to at most
        // maxOutputQuality; with the defaults the camera delivers 640x480 at 30 fps and the source
        // outputs up to 15 fps.
        videoCapturer?.startCapture(captureQuality.width, captureQuality.height, captureQuality.fps)
        videoSource?.adaptOutputFormat(maxOutputQuality.width, maxOutputQuality.height, maxOutputQuality.fps)
    }

    /**
     * True when enabling was last requested or the stream's video is not muted; a null stream with
     * no request gives false.
     */
    override fun isVideoEnabled(): Boolean = videoEnabledRequested == true || stream?.isVideoMuted == false

    override fun setVideoEnabled(enable: Boolean) {
        videoEnabledRequested = enable
        // The request is kept so doStart can apply it to a track created later.
        stream?.setVideoEnabled(enable)
    }

    /**
     * The track is removed and capture stopped before the capturer, frame adapter and source are
     * disposed, and the surface helper is released last. Stop and dispose errors are swallowed,
     * and every field is then reset so a later doStart builds everything anew.
     */
    override fun doDestroy() {
        core.logger?.info(tag = CoreLogger.CAPTURER, message = "Capturer disposing")
        try {
            // Stopping may throw if capture never started; the error is ignored so disposal below
            // still runs. The track leaves the stream, so a later start makes a new one.
            setVideoEnabled(false)
            videoTrack?.let { stream?.mediaStream?.removeTrack(it) }
            videoCapturer?.stopCapture()
        } catch (e: Exception) {
        }
        try {
            videoCapturer?.dispose()
            frameAdapter?.markStopped()
            videoSource?.dispose()
        } catch (e: Throwable) {
        }
        surfaceHandler?.dispose()
        surfaceHandler = null
        feederChangedListener = null
        // Clearing needsRestart lets initCapturer create a camera again on the next start.
        needsRestart = false
        videoCapturer = null
        videoSource = null
        videoTrack = null
        capturerState = CapturerState.DESTROYED
    }

    /**
     * Starts capture when needed, then changes the format only if the quality differs; the frame
     * adapter is marked paused before the change.
     */
    override fun setVideoRenderingQuality(quality: CapturerVideoQuality): CameraCapturer {
        if (!isRunning()) doStart()
        if (quality == captureQuality) return this
        frameAdapter?.markPaused()
        captureQuality = quality
        videoCapturer?.changeCaptureFormat(quality.width, quality.height, quality.fps)
        return this
    }

    /**
     * Does not start the capturer; with no source the value is only stored and startCapture
     * applies it later.
     */
    override fun setMaxVideoOutputQuality(quality: CapturerVideoQuality): CameraCapturer {
        if (quality == maxOutputQuality) return this
        maxOutputQuality = quality
        videoSource?.adaptOutputFormat(quality.width, quality.height, quality.fps)
        return this
    }

    /**
     * The listener is stored even when the feeder is already active, and it is then not called.
     * The switch is asynchronous: feederCapturerCamera changes only in onCameraSwitchDone, and
     * with no capturer nothing happens.
     */
    override fun setVideoFeeder(feeder: CapturerCameraVideoFeeder, listener: CapturerCameraVideoFeederChangedListener?): CameraCapturer {
        feederChangedListener = listener
        if (feederCapturerCamera == feeder) return this
        videoCapturer?.switchCamera(CameraSwitchCallback(listener, feeder))
        return this
    }

    override fun switchVideoFeeder(listener: CapturerCameraVideoFeederChangedListener?): CameraCapturer {
        feederChangedListener = listener
        // Toggles sides; any feeder other than FRONT_CAMERA leads to FRONT_CAMERA.
        val feeder = if (feederCapturerCamera == CapturerCameraVideoFeeder.FRONT_CAMERA) CapturerCameraVideoFeeder.BACK_CAMERA
        else CapturerCameraVideoFeeder.FRONT_CAMERA
        setVideoFeeder(feeder, listener)
        return this
    }

    override fun doStart() {
        // if there is no activity
        if (activityRef == null || activityRef?.get() == null) {
            // Without a live activity the capturer cannot be initialised, so it is destroyed and a
            // start error reported.
            doDestroy()
            observable.onCapturerError(this, CapturerStartException("Context is null!"))
            return
        }

        // A running capturer, or a stream that already carries a video track, is treated as a
        // resume rather than a new start.
        if (isRunning() || stream?.mediaStream?.videoTracks?.size ?: 0 > 0) {
            core.logger?.info(tag = CoreLogger.CAPTURER, message = "Capturer resumed")
            capturerState = CapturerState.RESUMED
            observable.onCapturerResumed(this)
            return
        }

        core.logger?.info(tag = CoreLogger.CAPTURER, message = "Starting capturer")

        // The source must exist first because ensureCapturer wraps it in the frame adapter.
        videoSource = ensureVideoSource(videoSource)
        videoCapturer = ensureCapturer(videoCapturer)

        videoTrack = core.peerConnectionFactory.createVideoTrack("ARDAMSv$id", videoSource)

        startCapture()

        // If the stream is null or refuses the track, no state change or callback follows.
        if (stream?.mediaStream?.addTrack(videoTrack) == true) {
            core.logger?.info(tag = CoreLogger.CAPTURER, message = "Capturer started")
            capturerState = CapturerState.STARTED
            // Applies an enable request made before the track existed.
            videoEnabledRequested?.let { videoTrack?.setEnabled(it) }
            observable.onCapturerStarted(this, stream!!)
        }
    }

    override fun doResume() {
        // After a disconnect the lost camera is disposed, with dispose errors swallowed, and a new
        // one created. If no activity is held it returns early, with the flag already cleared and
        // nothing resumed.
        if (needsRestart) {
            needsRestart = false
            activityRef?.get() ?: return
            // The disconnected camera is disposed and a new one is created and initialised.
            frameAdapter?.markStopped()
            runCatching { videoCapturer?.dispose() }
            // Clearing the field lets initCapturer create a new camera, and ensureCapturer(null)
            // then initialises it.
            videoCapturer = null
            videoCapturer = ensureCapturer(null)
        }

        startCapture()
        // Restores the enable state saved by doPause.
        setVideoEnabled(wasVideoEnabled)
        capturerState = CapturerState.RESUMED
        observable.onCapturerResumed(this)
    }

    override fun doPause() {
        // Saved before disabling, so doResume can restore it.
        wasVideoEnabled = isVideoEnabled()
        capturerState = CapturerState.PAUSED
        try {
            setVideoEnabled(false)
            videoCapturer?.stopCapture()
        } catch (e: Exception) {
        }

        observable.onCapturerPaused(this)
    }

    /**
     * Returns the first format for that side with at least 30 fps and the 640x480 ratio, else
     * 640x480 at 30 fps. CaptureFormat frame rates are fps times 1000, so a 960x720 format with
     * max 30000 gives CapturerVideoQuality(960, 720, 30).
     */
    override fun getBestCaptureFormat(context: Context, feeder: CapturerCameraVideoFeeder): CapturerVideoQuality {
        // Called to fill supportedFormats; it does nothing once a capturer exists, so the formats
        // stay those of the first enumeration.
        initCapturer(context)
        val format = supportedFormats[feeder]?.firstOrNull { it.framerate.max >= 30000 && ratio(it.width, it.height) == ratio(640, 480) }
                ?: CaptureFormat(640, 480, 30000, 30000)
        return CapturerVideoQuality(format.width, format.height, format.framerate.max / 1000)
    }

    override fun getNearestCaptureQualitySupported(context: Context, desiredCapturerVideoQuality: CapturerVideoQuality): CapturerVideoQuality {
        initCapturer(context)
        // Uses the current feeder; a format also qualifies when it is no wider or no taller than
        // the desired quality. With desired 800x600, 960x720 is skipped and 640x480 accepted.
        val format = supportedFormats[feederCapturerCamera]?.firstOrNull {
            it.framerate.max >= 30000 && ratio(it.width, it.height) == ratio(640, 480) &&
                    (it.width <= desiredCapturerVideoQuality.width || it.height <= desiredCapturerVideoQuality.height)
        }
                ?: CaptureFormat(640, 480, 30000, 30000)

        return CapturerVideoQuality(format.width, format.height, format.framerate.max / 1000)
    }

    override fun getSupportedCaptureQualityList(context: Context, feeder: CapturerCameraVideoFeeder): List<CapturerVideoQuality> {
        initCapturer(context)
        // Lists every matching format in enumeration order; a side with no entry yields the single
        // 640x480 at 30 fps default.
        val formats = supportedFormats[feeder]?.filter { it.framerate.max >= 30000 && ratio(it.width, it.height) == ratio(640, 480) }
                ?: listOf(CaptureFormat(640, 480, 30000, 30000))

        return formats.map { CapturerVideoQuality(it.width, it.height, it.framerate.max / 1000) }
    }

    override fun setVideoFeeder(feeder: CapturerCameraVideoFeeder): CapturerVideo {
        return super<CapturerCameraVideoSource>.setVideoFeeder(feeder)
    }

    override fun switchVideoFeeder(): CapturerVideo {
        return super<CapturerCameraVideoSource>.switchVideoFeeder()
    }

    /**
     * Reports the outcome of switchCamera to the listener on core.executor; only success updates
     * feederCapturerCamera and reapplies the capture format.
     */
    inner class CameraSwitchCallback(private val listener: CapturerCameraVideoFeederChangedListener?, private val feeder: CapturerCameraVideoFeeder) : CameraVideoCapturer.CameraSwitchHandler {
        override fun onCameraSwitchError(errorDescription: String?) {
            execute(core.executor) { listener?.onCameraVideoFeederChanged(feeder, false) }
        }

        override fun onCameraSwitchDone(isFrontCamera: Boolean) {
            // Set before applyCaptureFormat and the listener call so both see the new side.
            feederCapturerCamera = feeder
            execute(core.executor) { listener?.onCameraVideoFeederChanged(feeder, true) }
            applyCaptureFormat()
        }
    }
}
