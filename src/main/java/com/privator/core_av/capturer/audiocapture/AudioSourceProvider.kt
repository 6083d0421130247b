package com.privator.core_av.capturer.audiocapture

import com.privator.core_av.capturer.audio.CapturerAudio
import org.webrtc.AudioSource

/**
 * Specifies the audio provider for a [Capturer][com.privator.core_av.capturer.Capturer]
 */
interface AudioSourceProvider : CapturerAudio {

    /**
     * The webrtc audio source
     */
    val audioSource: AudioSource?
}
