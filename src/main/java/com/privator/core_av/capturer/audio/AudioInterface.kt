package com.privator.core_av.capturer.audio

/**
 * Implementers return themselves so calls can be chained.
 */
interface AudioInterface<T> {
    /**
     * Mute the audio capturer
     *
     * @param enable true to unmute the capturer, false to mute the capturer
     * @return current capturer instance
     */
    fun setAudioEnabled(enable: Boolean): T

    /**
     * Is audio enabled
     *
     * @return true if audio is enabled, else false
     */
    val isAudioEnabled: Boolean
}
