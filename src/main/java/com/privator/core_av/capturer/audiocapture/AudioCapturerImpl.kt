package com.privator.core_av.capturer.audiocapture

import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.Stream
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerState.DESTROYED
import com.privator.core_av.capturer.CapturerState.PAUSED
import com.privator.core_av.capturer.CapturerState.RESUMED
import com.privator.core_av.capturer.CapturerState.STARTED
import com.privator.core_av.capturer.audio.CapturerAudio
import com.privator.core_av.capturer.impl.BaseCapturer
import com.privator.core_av.connection.createEmptyConstraints
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.AudioSource
import org.webrtc.AudioTrack

/**
 * Implements audio capture
 */
class AudioCapturerImpl(
    activity: AppCompatActivity,
    stream: Stream? = null,
    /**
     * An audio source, see [AudioSource][AudioSource]
     */
    override var audioSource: AudioSource? = null,
    observer: CapturerObserver? = null
) : BaseCapturer<CapturerAudio>(activity), AudioSourceProvider {

    private var audioTrack: AudioTrack? = null

    /*store audio enabled to maintain consistency between resume and states*/
    private var audioEnabled: Boolean? = null

    init {
        observer?.also { observable.addObserver(it) }

        if (stream == null) {
            this.stream = Stream(false)
            this.stream!!.mediaStream = core.peerConnectionFactory.createLocalMediaStream("ARDAMSa$id")
        } else this.stream = stream
    }

    /**
     * A null source, or one whose state() throws (already disposed), is replaced by a fresh source
     * built with createEmptyConstraints(false).
     */
    private fun ensureAudioSource(source: AudioSource?): AudioSource {
        if (source == null)
            return core.peerConnectionFactory.createAudioSource(createEmptyConstraints(false))
        return try {
            source.state()
            source
        } catch (e: Throwable) {
            core.peerConnectionFactory.createAudioSource(createEmptyConstraints(false))
        }
    }

    private fun startTrack() {

        // The checked source is stored back so later calls and doDestroy act on the one the track
        // uses.
        audioSource = ensureAudioSource(audioSource)

        audioTrack = core.peerConnectionFactory.createAudioTrack("ARDAMSa$id", audioSource)

        // Called before the track is added to the stream, so audioEnabled is non-null when it is
        // reapplied to the new track below.
        setAudioEnabled(true)

        // STARTED and onCapturerStarted happen only if addTrack succeeds; on failure the state
        // stays unchanged and no callback fires.
        if (stream?.mediaStream?.addTrack(audioTrack) == true) {
            core.logger?.info(CoreLogger.CAPTURER, message = "Capturer started")
            setState(STARTED)
            audioEnabled?.also { audioTrack?.setEnabled(it) }
            observable.onCapturerStarted(this, stream!!)
        }
    }

    /**
     * Check if audio is enabled
     *
     * @return boolean enabled
     */
    override fun isAudioEnabled(): Boolean = audioEnabled == true || stream?.isAudioMuted == false

    /**
     * Set audio enabled, if true all audiotrack on the ones in stream will be enabled.
     *
     * @param enabled, true/false to enable/disable
     */
    override fun setAudioEnabled(enabled: Boolean) {
        audioEnabled = enabled
        stream?.setAudioEnabled(enabled)
    }

    /**
     * Disposes the audio capturer
     */
    override fun doDestroy() {
        core.logger?.info(CoreLogger.CAPTURER, message = "Capturer disposing")
        try {
            // Disposal errors are swallowed so the fields are always cleared and DESTROYED is
            // always set. The track leaves the stream, so a later start makes a new one.
            setAudioEnabled(false)
            audioTrack?.let { stream?.mediaStream?.removeTrack(it) }
            audioSource?.dispose()
        } catch (e: Exception) {
        }
        audioTrack = null
        audioSource = null
        setState(DESTROYED)
    }

    /**
     * Starts the audio capturer.
     */
    override fun doStart() {
        core.logger?.info(CoreLogger.CAPTURER, message = "Starting capturer")
        // A stream that already holds an audio track (e.g. one passed in) counts as running, so no
        // second track is created.
        val audioSize = stream?.mediaStream?.audioTracks?.size ?: 0

        /*if already running*/
        if (isRunning() || audioSize != 0) {
            core.logger?.info(CoreLogger.CAPTURER, message = "Capturer started")
            setState(STARTED)
            observable.onCapturerStarted(this, stream!!)
        } else startTrack()
    }

    /**
     * Resumes the audio capturer.
     */
    override fun doResume() {
        setAudioEnabled(true)
        setState(RESUMED)
        observable.onCapturerResumed(this)
    }

    /**
     * Pauses the audio capturer.
     */
    override fun doPause() {
        // Only the track is disabled; audioEnabled keeps its value, and doResume sets it back to
        // true.
        audioTrack?.setEnabled(false)
        setState(PAUSED)
        observable.onCapturerPaused(this)
    }
}
