package com.privator.core_av.networking.models

/**
 * The type is fixed as "candidate"; the candidate itself may be null.
 */
data class CandidateSignalingMessage(var candidate: Candidate?) : AbstractSignalingMessage() {
    override var type: String = "candidate"
}
