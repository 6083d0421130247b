/*
 * Receives either a handshake message or the text of a handshake failure.
 */
package com.privator.core_av.connection.listeners

import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage

internal interface HandshakeSender {
    fun sendMessage(message: LicodeHandshakeMessage)
    fun sendError(error: String)
}
