/*
 * Describes a room by type and optional room and session ids, plus the WebRTC ICE servers for its
 * peer connection.
 */
package com.privator.core_av.room

import com.privator.core_av.connection.toPeerIceServers
import com.privator.core_av.networking.internal.models.IceServer
import org.webrtc.PeerConnection

data class RoomInfo(val roomType: RoomType, val roomId: String? = null, val sessionId: String? = null) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    var iceServers: List<PeerConnection.IceServer>? = null

    constructor(peerConnectionIceServers: ArrayList<IceServer>?, roomType: RoomType, roomId: String? = null, sessionId: String? = null) : this(roomType, roomId, sessionId) {
        this.iceServers = toPeerIceServers(peerConnectionIceServers)
    }
}
