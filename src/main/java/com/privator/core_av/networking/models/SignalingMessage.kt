/*
 * Envelope pairing a stream id and optional peer socket with one payload, built from either a
 * session description or a candidate.
 */
package com.privator.core_av.networking.models

import com.privator.core_av.networking.internal.models.Candidate
import com.google.gson.annotations.SerializedName
import org.webrtc.SessionDescription

internal data class SignalingMessage(val peerSocket: String? = null) {
    /**
     * Gson writes streamId and also accepts peerId when reading.
     */
    @SerializedName(value = "streamId", alternate = ["peerId"])
    var streamId: String? = null

    @SerializedName(value = "msg", alternate = ["mess"])
    var msg: AbstractSignalingMessage? = null

    constructor(id: String, sessionDescription: SessionDescription?, peerSocket: String? = null) : this(peerSocket) {
        this.streamId = id
        // A type name matching "offer" in any case gives an offer; anything else, null included,
        // takes the answer branch, where a null description throws.
        this.msg = if (sessionDescription?.type?.name.equals("offer", true))
            OfferSignalingMessage(sessionDescription!!)
        else
            AnswerSignalingMessage(sessionDescription!!)
    }

    constructor(id: String, candidate: Candidate?, peerSocket: String? = null) : this(peerSocket) {
        this.streamId = id
        this.msg = CandidateSignalingMessage(candidate)
    }

}
