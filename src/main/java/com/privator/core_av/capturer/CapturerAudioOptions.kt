package com.privator.core_av.capturer

/**
 * Audio only capturer options
 *
 * @param camera whether the camera is enabled or not
 * @param screenShare whether screen sharing is enabled or not
 */
class CapturerAudioOptions internal constructor(
    camera: Boolean,
    screenShare: Boolean
) : CapturerOptions {

    /**
     * Audio is fixed on for this type; only camera and screen sharing can be switched on later.
     */
    override val audio: Boolean = true

    override var camera: Boolean = camera
        private set

    override var screenShare: Boolean = screenShare
        private set


    /**
     * Add camera stream capture to local stream
     */
    fun withCamera(): CapturerOptions {
        // Mutates and returns this same instance, so chained calls all act on one options object
        // and a flag once set is never cleared.
        this.camera = true
        return this
    }

    /**
     * Add screen sharing stream capture to local stream
     */
    fun withScreenShare(): CapturerOptions {
        this.screenShare = true
        return this
    }
}
