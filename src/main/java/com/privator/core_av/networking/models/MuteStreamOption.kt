package com.privator.core_av.networking.models

/**
 * Both flags default to false, so a default instance mutes nothing.
 */
data class MuteStreamOption(
    /**
     * Flag to mute your audio.       E.g. you want to send only video
     */
    var audio: Boolean = false,
    /**
     * Flag to mute your video.       E.g. you want to send only audio
     */
    var video: Boolean = false
)
