/*
 * Handshake message that carries a quality config, with its type initialised to "updatestream".
 */
package com.privator.core_av.networking.internal.models

internal data class QualityHandshakeMessage(
    public var config: QualityConfig
) : AbstractHandshakeMessage() {
    override var type: String = "updatestream"
}
