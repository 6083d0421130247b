/*
 * Request model holding one `to` string; as a data class, instances with equal values compare
 * equal.
 */
package com.privator.core_av.networking.internal.models

internal data class StartStreamRequest(
    val to: String
)
