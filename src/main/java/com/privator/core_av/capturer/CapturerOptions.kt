package com.privator.core_av.capturer

/**
 * Capturer options
 *
 */
interface CapturerOptions {

    /**
     * Returns whether the audio is enabled or not
     */
    val audio: Boolean

    /**
     * Returns whether the camera is enabled or not
     */
    val camera: Boolean

    /**
     * Returns whether the screen sharing is enabled or not
     */
    val screenShare: Boolean

    /**
     * Each builder method picks one primary source and starts with the other sources off, to be
     * added through the returned type's own methods.
     */
    class Builder {

        /**
         * Capturer audio builder options
         */
        fun withAudio(): CapturerAudioOptions = CapturerAudioOptions(camera = false, screenShare = false)

        /**
         * Capturer camera builder options
         */
        fun withCamera(): CapturerCameraOptions = CapturerCameraOptions(audio = false)

        /**
         * Capturer screen share builder options
         */
        fun withScreenShare(): CapturerScreenOptions = CapturerScreenOptions(audio = false)
    }
}
