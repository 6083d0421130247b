package com.privator.core_av.networking.internal.models

/**
 * Start record stream request
 *
 * @param to the streamId of the stream to record
 * @constructor Create empty Start record stream request
 */
internal data class StartRecordStreamRequest(val to: String)
