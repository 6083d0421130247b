package com.privator.core_av.networking.internal.models

/**
 * Stream update
 *
 * @param streamId streamId to be updated
 * @param config new stream state to be performed
 */
internal data class StreamUpdate(
		val streamId: String,
		val config: StreamConfig
)
