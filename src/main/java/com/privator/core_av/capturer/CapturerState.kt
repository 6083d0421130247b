package com.privator.core_av.capturer

/**
 * Capturer state
 *
 */
enum class CapturerState {

    /**
     * The capturer has been resumed
     */
    RESUMED,

    /**
     * The capturer has been started
     */
    STARTED,

    /**
     * The capturer has been paused
     */
    PAUSED,

    /**
     * The capturer has been stopped
     */
    DESTROYED
}
