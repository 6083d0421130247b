/*
 * Converts between the signaling models (IceServer, Candidate) and WebRTC types, and builds the
 * MediaConstraints used by the connections. Candidates from the remote side pass through
 * toIceCandidate, and local ones pass through toCandidate before sending.
 */
package com.privator.core_av.connection

import com.privator.core_av.networking.internal.models.Candidate
import com.privator.core_av.networking.internal.models.IceServer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

// region PEER ICE SERVERS

fun toPeerIceServer(iceServer: IceServer): PeerConnection.IceServer =
    if (iceServer.username.isNullOrBlank())
        /**
         * With a null or blank username the server is built without credentials, and the
         * credential is ignored.
         */
        PeerConnection.IceServer
            .builder(iceServer.url)
            .createIceServer()
    else PeerConnection.IceServer
        .builder(iceServer.url)
        .setUsername(iceServer.username)
        .setPassword(iceServer.credential)
        .createIceServer()

/**
 * A null list gives an empty list, not null.
 */
fun toPeerIceServers(iceServers: List<IceServer>?): List<PeerConnection.IceServer> = iceServers?.map { toPeerIceServer(it) } ?: emptyList()

internal fun toIceCandidate(candidate: Candidate?): IceCandidate? {
    return if (candidate == null) null
    else {
        // Null, blank and end-marker candidates give null, which callers treat as nothing to add.
        // This includes the "end" marker that toCandidate itself produces.
        if (candidate.candidate.isNullOrBlank()) null
        else if (candidate.candidate == "end" || candidate.candidate == "a=end") {
            // end-of-candidates markers carry no candidate
            null
        } else IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate)
    }
}

internal fun toCandidate(candidate: IceCandidate?): Candidate {
    return if (candidate != null)
        // The SDP line gets an "a=" prefix, so "candidate:1 1 udp ..." is sent as "a=candidate:1 1
        // udp ...".
        Candidate(sdpMLineIndex = candidate.sdpMLineIndex, sdpMid = candidate.sdpMid, candidate = "a=${candidate.sdp}")
    else Candidate(sdpMLineIndex = 0, sdpMid = "end", candidate = "end")
}
// endregion

// region MEDIA CONSTRAINTS

/**
 * Create default constraints
 */
internal fun createDefaultConstraints(): MediaConstraints = MediaConstraints().apply {
    optional.add(MediaConstraints.KeyValuePair("RtpDataChannels", "false"))
    optional.add(MediaConstraints.KeyValuePair("EnableDtlsSrtp", "true"))
    optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
}

/**
 * Create empty constraints
 */
internal fun createEmptyConstraints(record: Boolean = false): MediaConstraints {
    return MediaConstraints()
}

/**
 * Converts to string
 */
internal fun booleanToString(record: Boolean = false): String {
    return if (record) "true" else "false"
}

/**
 * Create offer constraints
 */
internal fun createOfferConstraints(
    receiveAudio: Boolean? = false,
    receiveVideo: Boolean? = false
): MediaConstraints {
    val constraints = MediaConstraints()
    // The nullable flags are turned into strings: true gives "true" and null gives "null". Both
    // are added as mandatory constraints.
    val mandatory = arrayOf(
        MediaConstraints.KeyValuePair("OfferToReceiveAudio", receiveAudio.toString()),
        MediaConstraints.KeyValuePair("OfferToReceiveVideo", receiveVideo.toString()),
    )
    mandatory.forEach {
        constraints.mandatory.add(it)
    }
    return constraints
}
// endregion
