/*
 * CapturerAV joins an audio capturer and a video capturer that share one local Stream, whose media
 * stream comes from the peer connection factory during construction. Lifecycle calls from the base
 * class fan out to the two sub-capturers: start and destroy reach both, while pause and resume
 * reach only video. Capture callbacks are relayed to this object's observers, but onCaptureStarted
 * is held back until two starts have been counted. Video settings and queries go to capturerVideo
 * and audio muting goes to capturerAudio, with each setter returning this for chaining.
 */
package com.privator.core_av.capturer

import android.content.Context
import android.support.v7.app.AppCompatActivity
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioInterface
import com.privator.core_av.capturer.audio.CapturerAudio
import com.privator.core_av.capturer.video.CameraVideoFeeder
import com.privator.core_av.capturer.video.CapturerQuality
import com.privator.core_av.capturer.video.CapturerVideo
import com.privator.core_av.capturer.video.VideoInterface

/**
 * CapturerAV implementation of CapturerVideo and CapturerAudio
 */
class CapturerAV(context: AppCompatActivity) : AbstractBaseCapturer<CapturerAV>(context), VideoInterface<CapturerAV>, AudioInterface<CapturerAV>, CapturerObserver {

    /**
     * Counts onCaptureStarted callbacks from the audio and video capturers; reset to 0 on each
     * start and once observers are notified.
     */
    private var tracksCount: Int = 0

    private val capturerAudio: CapturerAudio

    private val capturerVideo: CapturerVideo

    init {
        stream = Stream()
        // Requires PrivatorCoreAV.instance to be set before construction, otherwise the !! throws
        // NullPointerException.
        stream?.mediaStream = PrivatorCoreAV.instance!!.peerConnectionFactory.createLocalMediaStream("ARDAMS")
        // Both sub-capturers get the same Stream instance and this object as their observer, so
        // their callbacks land in onCaptureStarted, onCaptureError and onCapturerInterrupted
        // below.
        capturerAudio = CapturerAudio(context, stream!!, this)
        capturerVideo = CapturerVideo(context, stream!!, this)
    }

    /**
     * Runs only from the base destroy while state is not DESTROYED, before observers are cleared;
     * video is torn down before audio.
     */
    override fun destroyCapturer() {
        capturerVideo.destroy()
        capturerAudio.destroy()
    }

    /**
     * Only video is paused, so audio keeps its current state; resumeCapturer likewise touches only
     * video.
     */
    override fun pauseCapturer() {
        capturerVideo.pause()
    }

    override fun startCapturer() {
        // Audio starts before video; both report to onCaptureStarted, counted afresh for this start.
        tracksCount = 0
        capturerAudio.start()
        capturerVideo.start()
    }

    override fun resumeCapturer() {
        capturerVideo.resume()
    }

    override fun onCaptureStarted(stream: Stream) {
        // Track counts are read from this.stream, not the callback argument; a null media stream
        // counts as 0 tracks, so observers are not notified.
        val audioTracks = this.stream?.mediaStream?.audioTracks?.size ?: 0
        val videoTracks = this.stream?.mediaStream?.videoTracks?.size ?: 0

        // Example: the first callback with one audio track gives 1 + 0 tracks and a count of 1, so
        // nothing is sent; the second callback, with one audio and one video track, gives 2 and 2,
        // so observers are notified and the count resets.
        tracksCount++

        // observers are notified once both audio and video capture have started
        if (audioTracks + videoTracks >= 2 && tracksCount >= 2) {
            // Observers receive the stream passed to this callback, which here is the second
            // start.
            observers.onCaptureStarted(stream)
            tracksCount = 0
        }
    }

    /**
     * Errors pass straight through and do not change the capturer state or tracksCount.
     */
    override fun onCaptureError(reason: String) {
        observers.onCaptureError(reason)
    }

    override fun onCapturerInterrupted() {
        observers.onCapturerInterrupted()
    }

    override fun setAudioEnabled(enable: Boolean): CapturerAV {
        capturerAudio.setAudioEnabled(enable)
        return this
    }

    override val isAudioEnabled: Boolean
        get() = capturerAudio.isAudioEnabled

    override fun setVideoEnabled(enable: Boolean): CapturerAV {
        capturerVideo.setVideoEnabled(enable)
        return this
    }

    override val isVideoEnabled: Boolean
        get() = capturerVideo.isVideoEnabled

    override val feeder: CameraVideoFeeder
        get() = capturerVideo.feeder

    override fun setVideoFeeder(feederCamera: CameraVideoFeeder, cameraVideoFeederChangedListener: CameraVideoFeederChangedListener?): CapturerAV {
        capturerVideo.setVideoFeeder(feederCamera, cameraVideoFeederChangedListener)
        return this
    }

    override fun switchVideoFeeder(cameraVideoFeederChangedListener: CameraVideoFeederChangedListener?): CapturerAV {
        capturerVideo.switchVideoFeeder(cameraVideoFeederChangedListener)
        return this
    }

    override fun setMaxVideoOutputQuality(outputQualityCapturer: CapturerQuality): CapturerAV {
        capturerVideo.setMaxVideoOutputQuality(outputQualityCapturer)
        return this
    }

    override fun setVideoRenderingQuality(capturerQuality: CapturerQuality): CapturerAV {
        capturerVideo.setVideoRenderingQuality(capturerQuality)
        return this
    }

    /**
     * The format and quality queries return capturerVideo's results unchanged.
     */
    override fun getBestCaptureFormat(context: Context, feeder: CameraVideoFeeder): CapturerQuality {
        return capturerVideo.getBestCaptureFormat(context, feeder)
    }

    override fun getNearestCaptureQualitySupported(context: Context, desiredQualityCapturer: CapturerQuality): CapturerQuality {
        return capturerVideo.getNearestCaptureQualitySupported(context, desiredQualityCapturer)
    }

    override fun getSupportedCaptureQualityList(context: Context, feeder: CameraVideoFeeder): List<CapturerQuality> {
        return capturerVideo.getSupportedCaptureQualityList(context, feeder)
    }
}
