package com.privator.core_av.capturer.audiovideocapture

import com.privator.core_av.capturer.audiocapture.AudioSourceProvider
import com.privator.core_av.capturer.source.CapturerVideoSource
import com.privator.core_av.capturer.mix.CapturerAudioVideo

/**
 * A Provider for an audio and video capturer
 */
interface AudioVideoCapturerProvider : CapturerAudioVideo, CapturerVideoSource, AudioSourceProvider {

    /**
     * Audio capturer @see [AudioSourceProvider]
     */
    val childAudioCapturer: AudioSourceProvider

    /**
     * Video capturer @see [CapturerVideoSource]
     */
    val childVideoCapturer: CapturerVideoSource
}
