/*
 * Wraps one quality layer so that it serializes as a nested config object.
 */
package com.privator.core_av.networking.internal.models

public data class QualityConfig(
    public var qualityLayer: QualityLayer
)
