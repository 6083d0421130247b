/*
 * Defines how a negotiation reports back; each method receives the PeerConnection involved, so one
 * listener can serve several connections.
 */
package com.privator.core_av.connection.listeners

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * The SDP observers call every method through executeOnMainThread rather than on the WebRTC
 * callback thread.
 */
interface ConnectionCallbacks {
    /**
     * On connection established
     *
     * @param pc [PeerConnection]
     */
    fun onConnectionEstablished(pc: PeerConnection)

    /**
     * On session description created
     *
     * @param pc              [PeerConnection]
     * @param sessionDescription session description created
     */
    fun onSessionDescriptionCreated(pc: PeerConnection, sessionDescription: SessionDescription?)

    /**
     * On session error
     *
     * @param pc      [PeerConnection]
     * @param message error message
     */
    fun onSessionError(pc: PeerConnection, message: String)

}
