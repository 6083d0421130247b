package com.privator.core_av.connection.negotiation

import org.webrtc.SessionDescription

/**
 * Handles orders to [PeerConnection] to create an local offer or to handle a remote description received
 */
interface SdpHandler {
    /**
     * Create an local offer
     */
    fun createOffer()

    /**
     * Handle a remote session description received
     */
    fun handleRemoteDescription(description: SessionDescription?)
}
