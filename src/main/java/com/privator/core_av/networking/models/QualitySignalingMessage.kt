/*
 * Payload typed "updatestream" that carries a QualityConfig.
 */
package com.privator.core_av.networking.models

@Suppress("unused")
internal data class QualitySignalingMessage(var config: QualityConfig) : AbstractSignalingMessage() {
    override var type: String = "updatestream"
}
