/*
 * Wraps a Candidate, which may be null, as a payload typed "candidate".
 */
package com.privator.core_av.networking.models

import com.privator.core_av.networking.internal.models.Candidate

internal data class CandidateSignalingMessage(var candidate: Candidate?) : AbstractSignalingMessage() {
    override var type: String = "candidate"
}
