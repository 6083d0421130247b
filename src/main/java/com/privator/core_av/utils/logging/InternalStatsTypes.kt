package com.privator.core_av.utils.logging

/**
 * Internals stats
 */
enum class InternalStatsTypes {
    ENCODER,
    SENDER,
    RECEIVER,
    CONNECTION,
    BANDWIDTH
}
