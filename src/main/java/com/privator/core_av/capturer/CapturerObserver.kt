package com.privator.core_av.capturer

import com.privator.core_av.Stream

/**
 * CapturerObserver is used to receive events about capturer state updates, such as when the capturer is started, when an error occurs etc
 *
 */
interface CapturerObserver {

    /**
     * Called when the capturer is resumed. This happens when moving out of the idle state
     *
     * @param capturer the capturer
     */
    fun onCapturerResumed(capturer: Capturer)


    /**
     * Called when the capturer starts. This happens when moving out of the destroyed state
     *
     * @param capturer the capturer
     * @param stream the capturer stream
     */
    fun onCapturerStarted(capturer: Capturer, stream: Stream)

    /**
     * Called when the capturer encounters an error
     *
     * @param capturer the capturer
     * @param error the error
     */
    fun onCapturerError(capturer: Capturer, error: CapturerException)

    /**
     * Called when the capturer is paused or has entered idle state
     *
     * @param capturer the capturer
     */
    fun onCapturerPaused(capturer: Capturer)
}
