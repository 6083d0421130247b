/*
 * Immutable request carrying one id string for stopping a stream recording.
 */
package com.privator.core_av.networking.models

internal data class StopRecordStreamRequest(val id: String) {
}
