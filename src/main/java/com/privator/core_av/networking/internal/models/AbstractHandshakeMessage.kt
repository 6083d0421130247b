package com.privator.core_av.networking.internal.models

/**
 * Abstract message class to send to the peer
 */
internal abstract class AbstractHandshakeMessage {

    /**
     * Message type
     */
    abstract var type: String
}
