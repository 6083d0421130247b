package com.privator.core_av.networking.internal.models

import org.webrtc.SessionDescription

/**
 *  An answer message to send to peer
 */
internal data class AnswerHandshakeMessage(private val sessionDescription: SessionDescription?) : AbstractHandshakeMessage() {
    /**
     * The type is the lowercased enum name of the description, so an offer passed here yields
     * "offer"; "answer" only applies when no description is given.
     */
    override var type: String = sessionDescription?.type?.name?.toLowerCase() ?: "answer"
    var sdp: String? = sessionDescription?.description

    // Falls back to an answer built from the current sdp when no description was given
    fun getSessionDescription(): SessionDescription =
        sessionDescription ?: SessionDescription(SessionDescription.Type.ANSWER, sdp)
}
