/*
 * Request model holding one `id` string; as a data class, instances with equal values compare
 * equal.
 */
package com.privator.core_av.networking.internal.models

internal data class StopStreamRequest(
    val id: String
)
