package com.privator.core_av.networking.internal.models

/**
 *  Candidate class represents an ICE candidate description
 *
 */
internal data class Candidate(var sdpMLineIndex: Int, var sdpMid: String, var candidate: String?) {
    /**
     * Single quotes mark sdpMid only; a null candidate prints as null without quotes.
     */
    override fun toString(): String = "Candidate(sdpMLineIndex=$sdpMLineIndex, sdpMid='$sdpMid', candidate=$candidate)"
}
