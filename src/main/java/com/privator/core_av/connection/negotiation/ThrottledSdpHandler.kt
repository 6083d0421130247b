/*
 * Implements SdpHandler by building a new observer for each request, sharing the peer connection,
 * constraints, optional bandwidth strategy and callbacks.
 */
package com.privator.core_av.connection.negotiation

import com.privator.core_av.connection.listeners.ConnectionCallbacks
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Manages Sdp negotiation
 */
class ThrottledSdpHandler(val peerConnection: PeerConnection,
                          val constraints: MediaConstraints,
                          val strategy: AbstractBandwidthThrottlingStrategy?,
                          val callbacks: ConnectionCallbacks) : SdpHandler {

    /**
     * A new observer per call keeps one exchange's settingRemoteDescription and munged description apart
     * from another's.
     */
    override fun createOffer() = OfferSdpObserver(peerConnection, constraints, strategy, callbacks).setDescription()

    override fun handleRemoteDescription(description: SessionDescription?) = AnswerSdpObserver(peerConnection, constraints, strategy, callbacks).setDescription(description)
}
