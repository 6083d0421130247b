/*
 * Holds a stream id together with that stream's stream type.
 */
package com.privator.core_av.networking.internal.models

internal data class PubSubFailure(var streamId: String, var type: StreamType)
