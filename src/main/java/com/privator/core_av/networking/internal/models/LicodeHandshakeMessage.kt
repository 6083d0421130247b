/*
 * Pairs a handshake payload with a stream id and an optional peer socket for the peer. Each
 * secondary constructor sets the id, then builds either an offer or answer from a session
 * description, or a candidate message.
 */
package com.privator.core_av.networking.internal.models

import com.google.gson.annotations.SerializedName
import org.webrtc.SessionDescription

/**
 *
 *  Data transfer object used to communicate information with the peer
 *
 */
internal data class LicodeHandshakeMessage internal constructor(val peerSocket: String? = null) {
    /**
     * Gson writes the key streamId, and on reading also accepts peerId.
     */
    @SerializedName(value = "streamId", alternate = ["peerId"])
    var streamId: String? = null

    @SerializedName(value = "msg", alternate = ["mess"])
    var msg: AbstractHandshakeMessage? = null

    constructor(id: String, sessionDescription: SessionDescription?, peerSocket: String? = null) : this(peerSocket) {
        this.streamId = id
        // The type name is compared with offer ignoring case, so OFFER gives an offer message; any
        // other type becomes an answer.
        msg = if (sessionDescription?.type?.name.equals("offer", true)) OfferHandshakeMessage(sessionDescription!!) else AnswerHandshakeMessage(sessionDescription!!)
    }

    constructor(id: String, candidate: Candidate?, peerSocket: String? = null) : this(peerSocket) {
        this.streamId = id
        this.msg = CandidateHandshakeMessage(candidate)
    }
}
