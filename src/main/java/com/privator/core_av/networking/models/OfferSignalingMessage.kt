/*
 * Carries an offer session description as a type tag plus SDP text.
 */
package com.privator.core_av.networking.models

import org.webrtc.SessionDescription

data class OfferSignalingMessage(private val sessionDescription: SessionDescription?) : AbstractSignalingMessage() {

    override var type: String = sessionDescription?.type?.name?.toLowerCase() ?: "offer"
    var sdp: String? = sessionDescription?.description

    /**
     * Returns the wrapped description, or builds an OFFER from sdp when none was given.
     */
    fun getSessionDescription() = sessionDescription ?: SessionDescription(SessionDescription.Type.OFFER, sdp)

}
