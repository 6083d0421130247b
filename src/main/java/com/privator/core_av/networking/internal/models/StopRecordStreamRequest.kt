package com.privator.core_av.networking.internal.models

/**
 * Stop record stream request
 *
 * @param id the streamId from which to stop the recording
 * @constructor Create Stop record stream request
 */
internal data class StopRecordStreamRequest(val id: String)
