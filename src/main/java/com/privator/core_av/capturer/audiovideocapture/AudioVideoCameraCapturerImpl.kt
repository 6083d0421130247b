package com.privator.core_av.capturer.audiovideocapture

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.capturer.audiocapture.AudioCapturerImpl
import com.privator.core_av.capturer.audiocapture.AudioSourceProvider
import com.privator.core_av.capturer.source.CapturerVideoSource
import com.privator.core_av.capturer.camera.CameraCapturer
import com.privator.core_av.capturer.video.CapturerVideoQuality
import com.privator.core_av.capturer.video.camera.CapturerCameraVideoFeeder
import com.privator.core_av.capturer.video.camera.CapturerCameraVideoFeederChangedListener
import org.webrtc.CameraVideoCapturer

/**
 * Implements an audio and video capturer from camera
 */
internal class AudioVideoCameraCapturerImpl(
    activity: AppCompatActivity,
    audioCapturer: AudioSourceProvider? = null,
    videoCapturer: CapturerVideoSource? = null
) : AudioVideoCapturer<AudioVideoCameraCapturerImpl>(activity), AudioVideoCameraCapturer {

    /**
     * Children are always newly built; only the webrtc sources and capturer of the passed
     * providers are reused, not the providers themselves.
     */
    private val audioCapturer: AudioCapturerImpl
    private val cameraCapturer: CameraCapturer

    init {
        // The same stream goes to both children so their tracks end up in one media stream, and
        // this object observes them to merge their callbacks.
        this.audioCapturer = AudioCapturerImpl(activity, stream = stream, audioSource = audioCapturer?.audioSource, observer = this)
        // A video capturer that is not a CameraVideoCapturer becomes null through the safe cast
        // and the camera capturer is given none.
        this.cameraCapturer = CameraCapturer(activity, localStream = stream, videoSource = videoCapturer?.videoSource, videoCapturer = videoCapturer?.videoCapturer as? CameraVideoCapturer, observer = this)
    }

    /**
     * Audio capturer
     */
    override val childAudioCapturer: AudioCapturerImpl
        get() = audioCapturer
    /**
     * Video capturer
     */
    override val childVideoCapturer: CameraCapturer
        get() = cameraCapturer

    /**
     * Check if video is enabled
     *
     * @return boolean enabled
     */
    override fun isVideoEnabled(): Boolean = childVideoCapturer.isVideoEnabled()

    /**
     * @return the video feeder being captured
     */
    override fun getFeederCapturerCamera(): CapturerCameraVideoFeeder {
        // Camera-specific calls are all forwarded to the camera child.
        return childVideoCapturer.getFeederCapturerCamera()
    }


    /**
     * Set the video feeder to be captured
     *
     * @param videoFeeder    the [CapturerCameraVideoFeeder]
     * @param listener the listener that says when capture is switched to the feeder
     */
    override fun setVideoFeeder(
        videoFeeder: CapturerCameraVideoFeeder,
        listener: CapturerCameraVideoFeederChangedListener?
    ): AudioVideoCameraCapturerImpl {
        childVideoCapturer.setVideoFeeder(videoFeeder, listener)
        return this
    }

    /**
     * Switches the video feeder being captured
     *
     * @param listener the listener that says when capture is switched to the feeder
     */
    override fun switchVideoFeeder(listener: CapturerCameraVideoFeederChangedListener?): AudioVideoCameraCapturerImpl {
        childVideoCapturer.switchVideoFeeder(listener)
        return this
    }

    /**
     * Check camera kind of constraints
     *
     * @return the best [CapturerVideoQuality] for the feeder
     */
    override fun getBestCaptureFormat(context: Context, videoFeeder: CapturerCameraVideoFeeder): CapturerVideoQuality {
        return childVideoCapturer.getBestCaptureFormat(context, videoFeeder)
    }

    /**
     * Check camera kind of constraints
     *
     * @return the nearest supported [CapturerVideoQuality]
     */
    override fun getNearestCaptureQualitySupported(context: Context, quality: CapturerVideoQuality): CapturerVideoQuality {
        return childVideoCapturer.getNearestCaptureQualitySupported(context, quality)
    }

    /**
     * Check camera kind of constraints
     *
     * @return List of supported [CapturerVideoQuality]
     */
    override fun getSupportedCaptureQualityList(context: Context, videoFeeder: CapturerCameraVideoFeeder): List<CapturerVideoQuality> {
        return childVideoCapturer.getSupportedCaptureQualityList(context, videoFeeder)
    }
}
