/*
 * Immutable pairing of a stream id with a StreamConfig for a stream update.
 */
package com.privator.core_av.networking.models

import com.privator.core_av.networking.internal.models.StreamConfig

internal data class StreamUpdate(val streamId: String, val config: StreamConfig)
