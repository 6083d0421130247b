package com.privator.core_av.capturer.audio

import com.privator.core_av.capturer.Capturer

/**
 * Base interface for the capturers that capture audio.
 */
interface BaseCapturerAudioInterface<T : Capturer> {

    /**
     * Check if audio is enabled
     *
     * @return boolean enabled
     */
    fun isAudioEnabled(): Boolean

    /**
     * Set audio enabled: if true, all the audio tracks of the stream are enabled.
     *
     * @param enabled true/false to enable/disable
     */
    fun setAudioEnabled(enabled: Boolean)
}
