package com.privator.core_av.networking.models

/**
 * Both flags default to false, so an instance built with no arguments mutes nothing.
 */
data class MuteStreamOption(var audio: Boolean = false, var video: Boolean = false)
