package com.privator.core_av.capturer

/**
 * Screen share only capturer options
 *
 * @param audio whether the audio is enabled or not
 * @param camera false
 * @param screenShare true
 */
class CapturerScreenOptions internal constructor(audio: Boolean) :
    CapturerOptions {

    /**
     * Screen sharing is fixed on; audio may be added, while camera always stays false here.
     */
    override var audio: Boolean = audio
        private set

    override var camera: Boolean = false
        private set

    override val screenShare: Boolean = true

    /**
     * Add audio stream capture to local stream
     */
    fun withAudio(): CapturerOptions {
        // Returns the same instance after mutating it, so calls can be chained.
        this.audio = true
        return this
    }

}
