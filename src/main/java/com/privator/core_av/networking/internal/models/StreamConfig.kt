package com.privator.core_av.networking.internal.models

/**
 * Stream state
 *
 * @param audioMuted true if the audio is muted
 * @param videoMuted true if the video is muted
 * @param screen boolean to indicate a screen stream
 * @constructor Create empty Stream state
 */
internal data class StreamConfig(
		val audioMuted: Boolean,
		val videoMuted: Boolean,
		val screen: Boolean
)
