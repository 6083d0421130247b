package com.privator.core_av.capturer.audiovideocapture

import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerState.DESTROYED
import com.privator.core_av.capturer.CapturerState.PAUSED
import com.privator.core_av.capturer.CapturerState.RESUMED
import com.privator.core_av.capturer.CapturerState.STARTED
import com.privator.core_av.capturer.impl.BaseCapturer
import com.privator.core_av.capturer.video.CapturerVideoQuality
import org.webrtc.AudioSource
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

/**
 * Base capturer combining an audio capturer and a video capturer
 */
abstract class AudioVideoCapturer<T : BaseCapturer<*>>(activity: AppCompatActivity) : BaseCapturer<AudioVideoCapturer<*>>(activity), AudioVideoCapturerProvider, CapturerObserver {

    /**
     * The shared stream is created here, before subclass init blocks run, so the child capturers
     * receive it non-null and add their tracks to this one stream.
     */
    init {
        stream = Stream(false)
        stream?.mediaStream = core.peerConnectionFactory.createLocalMediaStream("ARDAMSva$id")
    }

    /**
     * The webrtc video source.
     */
    override val videoSource: VideoSource?
        get() = childVideoCapturer.videoSource

    /**
     * The webrtc audio source
     */
    override val audioSource: AudioSource?
        get() = childAudioCapturer.audioSource

    /**
     * Get the webrtc [VideoCapturer].
     */
    override val videoCapturer: VideoCapturer?

        get() = childVideoCapturer.videoCapturer

    /**
     * Whether the audio is paused
     *
     * @return boolean, true if paused, false otherwise
     */
    override fun isAudioPaused(): Boolean = childAudioCapturer.state == PAUSED

    /**
     * Whether the video is paused
     *
     * @return boolean, true if paused, false otherwise
     */
    override fun isVideoPaused(): Boolean = childVideoCapturer.state == PAUSED

    /**
     * Set audio enabled if true all audiotrack on the ones in stream will be enabled.
     *
     * @param enabled, true/false to enable/disable
     */
    override fun setAudioEnabled(enabled: Boolean) {
        childAudioCapturer.setAudioEnabled(enabled)
    }

    /**
     * Set video enabled if true all videotrack on the ones in stream will be enabled.
     *
     * @param enabled, true/false to enable/disable
     */
    override fun setVideoEnabled(enabled: Boolean) {
        childVideoCapturer.setVideoEnabled(enabled)
    }

    /**
     * Disposes the capturer
     */
    override fun doDestroy() {
        childVideoCapturer.destroy()
        childAudioCapturer.destroy()
        // A child that started before the other failed is not counted into a later start.
        callbackCount = 0
        setState(DESTROYED)
    }

    /**
     * Pause the capturer
     */
    override fun doPause() {
        pause(true, true)
    }

    /**
     * Pause the capturer
     *
     * @param pauseVideo Pause the video
     * @param pauseAudio Pause the audio
     */
    override fun pause(pauseVideo: Boolean, pauseAudio: Boolean) {
        // Pausing a capturer that is not running does nothing and fires no callback.
        if (!isRunning()) return
        if (pauseVideo) childVideoCapturer.pause()
        if (pauseAudio) childAudioCapturer.pause()
        // A paused child has already reported the pause through onCapturerPaused.
        if (state == PAUSED) return
        setState(PAUSED)
        observable.onCapturerPaused(this)
    }

    /**
     * Starts the capturer.
     */
    override fun doStart() {
        // Only children in DESTROYED state are started, so restarting skips a child that is still
        // running.
        if (childAudioCapturer.state == DESTROYED) childAudioCapturer.start()
        if (childVideoCapturer.state == DESTROYED) childVideoCapturer.start()
    }

    /**
     * Resumes the paused capturers.
     */
    override fun doResume() {
        // Only paused children resume; each resume triggers onCapturerResumed on this observer.
        if (isVideoPaused())
            childVideoCapturer.resume()
        if (isAudioPaused())
            childAudioCapturer.resume()
    }

    /**
     * This method is called every time capturer is started successfully
     */
    override fun onCapturerStarted(capturer: Capturer, stream: Stream) {
        // The combined capturer reports started only after both children have called back and the
        // stream holds at least two tracks; callbackCount is reset after both called back.
        val audioSize = this.stream?.mediaStream?.audioTracks?.size ?: 0
        val videoSize = this.stream?.mediaStream?.videoTracks?.size ?: 0
        // Counts calls from either child; the second call resets it, also when the track check
        // fails, so a later start is counted afresh.
        callbackCount++
        if (audioSize + videoSize >= 2 && callbackCount == 2) {
            this.stream = stream
            setState(STARTED)
            observable.onCapturerStarted(this, this.stream!!)
        }
        if (callbackCount == 2) callbackCount = 0
    }

    override fun onCapturerResumed(capturer: Capturer) {
        // Both children paused means two resume callbacks will come; the combined resume waits for
        // the second one. Otherwise the first callback is reported right away.
        if (isVideoPaused() && isAudioPaused()) {
            val audioSize = stream?.mediaStream?.audioTracks?.size ?: 0
            val videoSize = stream?.mediaStream?.videoTracks?.size ?: 0
            callbackCount++
            if (audioSize + videoSize >= 2 && callbackCount == 2) {
                setState(RESUMED)
                observable.onCapturerResumed(this)
            }
            if (callbackCount == 2) callbackCount = 0
        } else {
            setState(RESUMED)
            observable.onCapturerResumed(this)
        }
    }

    override fun onCapturerError(capturer: Capturer, e: CapturerException) {
        // A child's error, during start or after it, ends the combined capturer: both children are
        // destroyed, which detaches a running child from this observer, and the error is reported
        // once as this capturer's, so the registry drops it.
        doDestroy()
        observable.onCapturerError(this, e)
    }

    override fun onCapturerPaused(capturer: Capturer) {
        // Both children pausing would otherwise report the pause twice.
        if (this.state == PAUSED) return
        setState(PAUSED)
        observable.onCapturerPaused(this)
    }

    /**
     * Check if audio is enabled
     *
     * @return boolean enabled
     */
    override fun isAudioEnabled(): Boolean = childAudioCapturer.isAudioEnabled()

    /**
     * Check if video is enabled
     *
     * @return boolean enabled
     */
    override fun isVideoEnabled(): Boolean = childVideoCapturer.isVideoEnabled()

    /**
     * Set the max video quality supported by capturer
     *
     * @return this capturer for chaining
     */
    override fun setMaxVideoOutputQuality(quality: CapturerVideoQuality): AudioVideoCapturer<T> {
        childVideoCapturer.setMaxVideoOutputQuality(quality)
        return this
    }

    /**
     * Set the max rendering quality supported by capturer
     *
     * @return this capturer for chaining
     */
    override fun setVideoRenderingQuality(quality: CapturerVideoQuality): AudioVideoCapturer<T> {
        childVideoCapturer.setVideoRenderingQuality(quality)
        return this
    }

    /**
     * Shared by start and resume counting; tracks child callbacks since the last combined report.
     */
    private var callbackCount = 0
}
