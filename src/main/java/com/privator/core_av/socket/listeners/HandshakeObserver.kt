/*
 * A single callback that receives a parsed Licode handshake message, which cannot be null here.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage

/**
 * An handshake observer interface to be used to get notifications about socket handshake lifecycle
 *
 * @internal
 */
internal interface HandshakeObserver {
    fun onHandshake(handshake: LicodeHandshakeMessage)
}
