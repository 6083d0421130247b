package com.privator.core_av.networking.internal.models

/**
 * A stream config params model <b>(for internal use)</b>
 *
 * @property audioMuted true if the stream audio has been muted, false otherwise
 * @property videoMuted true if the stream video has been muted, false otherwise
 * @property screen true if this stream is a screen stream, false otherwise
 */
internal data class StreamConfig(val audioMuted: Boolean, val videoMuted: Boolean, val screen: Boolean)
