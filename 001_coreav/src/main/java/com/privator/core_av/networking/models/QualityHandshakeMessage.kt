package com.privator.core_av.networking.models

/**
 * Handshake sent to change a stream's quality; the type is always "updatestream".
 */
internal data class QualityHandshakeMessage(var config: QualityConfig) : AbstractHandshakeMessage() {
    override var type: String = "updatestream"
}
