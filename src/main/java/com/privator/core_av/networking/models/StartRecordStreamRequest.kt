/*
 * Immutable request carrying a single target string for starting a stream recording.
 */
package com.privator.core_av.networking.models

internal data class StartRecordStreamRequest(val to: String)
