package com.privator.core_av.capturer.mix

import com.privator.core_av.capturer.audio.CapturerAudio
import com.privator.core_av.capturer.video.CapturerVideo

/**
 * Audio and video capturer interface: the audio and the video can be paused apart.
 */
interface CapturerAudioVideo : CapturerAudio, CapturerVideo {

    /**
     * Whether the audio is paused
     *
     * @return boolean, true if paused, false otherwise
     */
    fun isAudioPaused(): Boolean

    /**
     * Whether the video is paused
     *
     * @return boolean, true if paused, false otherwise
     */
    fun isVideoPaused(): Boolean

    /**
     * Pause the video, the audio or both.
     *
     * @param pauseVideo Pause the video
     * @param pauseAudio Pause the audio
     */
    fun pause(pauseVideo: Boolean, pauseAudio: Boolean)
}
