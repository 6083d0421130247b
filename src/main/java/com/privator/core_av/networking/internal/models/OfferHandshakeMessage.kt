package com.privator.core_av.networking.internal.models

import org.webrtc.SessionDescription

/**
 *  An offer message to send to peer
 */
internal data class OfferHandshakeMessage(private val sessionDescription: SessionDescription?) : AbstractHandshakeMessage() {
    /**
     * Uses the description's own type lowercased, so an answer passed here yields "answer".
     */
    override var type: String = sessionDescription?.type?.name?.toLowerCase() ?: "offer"
    var sdp: String? = sessionDescription?.description

    // Falls back to an offer built from the current sdp when no description was given
    fun getSessionDescription(): SessionDescription =
        sessionDescription ?: SessionDescription(SessionDescription.Type.OFFER, sdp)
}
