/*
 * Handshake message carrying a QualityConfig, with its type field preset to "updatestream" but
 * still reassignable.
 */
package com.privator.core_av.networking.models

import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage

internal data class QualityHandshakeMessage(var config: QualityConfig) : AbstractHandshakeMessage() {
    override var type: String = "updatestream"
}
