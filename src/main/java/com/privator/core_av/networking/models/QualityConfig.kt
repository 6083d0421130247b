/*
 * Holds one mutable QualityLayer; QualityHandshakeMessage carries it as its config.
 */
package com.privator.core_av.networking.models

internal data class QualityConfig(var qualityLayer: QualityLayer)
