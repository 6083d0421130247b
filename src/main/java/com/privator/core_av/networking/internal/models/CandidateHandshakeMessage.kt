package com.privator.core_av.networking.internal.models

/**
 *  A candidate message to send to peer
 */
internal data class CandidateHandshakeMessage(var candidate: Candidate?) : AbstractHandshakeMessage() {
    /**
     * Fixed type tag; it does not depend on whether candidate is null.
     */
    override var type = "candidate"
}
