package com.privator.core_av.networking.internal.models

/**
 * add candidate response data model
 */
internal data class Candidate(var sdpMLineIndex: Int, var sdpMid: String, var candidate: String?) {

    /**
     * Written by hand so the candidate string appears unquoted and a null candidate prints as
     * null.
     */
    override fun toString(): String = "Candidate(sdpMLineIndex=$sdpMLineIndex, sdpMid='$sdpMid', candidate=$candidate)"
}
