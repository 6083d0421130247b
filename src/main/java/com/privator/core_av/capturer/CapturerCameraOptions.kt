package com.privator.core_av.capturer

/**
 * Camera only capturer options
 *
 * @param audio whether the audio is enabled or not
 * @param camera true
 * @param screenShare false
 */
class CapturerCameraOptions internal constructor(
    audio: Boolean,
) : CapturerOptions {

    /**
     * Camera is fixed on; audio may be added, while screen sharing always stays false here.
     */
    override var audio: Boolean = audio
        private set

    override val camera: Boolean = true

    override var screenShare: Boolean = false
        private set

    /**
     * Add audio stream capture to local stream
     */
    fun withAudio(): CapturerOptions {
        // Returns the same instance after mutating it, so calls can be chained.
        this.audio = true
        return this
    }
}
