package com.privator.core_av.networking.models

/**
 * Audio and video are both on by default.
 */
data class PubSubOptions(var withAudio: Boolean = true, var withVideo: Boolean = true) {
    /**
     * Null means no mute option was given.
     */
    var muteStream: MuteStreamOption? = null
}
