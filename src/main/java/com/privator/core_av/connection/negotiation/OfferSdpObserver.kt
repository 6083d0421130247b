/*
 * Starts a negotiation from this side: creates an offer; once created, the base class munges it
 * and applyLocalDescription sets it as local description, after which the listener receives it.
 */
package com.privator.core_av.connection.negotiation

import com.privator.core_av.connection.listeners.ConnectionCallbacks
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class OfferSdpObserver(override val peerConnection: PeerConnection, private val constraints: MediaConstraints, strategy: AbstractBandwidthThrottlingStrategy?, listener: ConnectionCallbacks) : SdpObserverBase(peerConnection, strategy, listener) {

    override fun prepareDescription(description: SessionDescription?) {
        coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "Create offer")
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Create offer with constraints=$constraints")
        peerConnection.createOffer(this, constraints)
    }

    /**
     * Reached only when setDescription was given a description; ThrottledSdpHandler starts offers
     * without one.
     */
    override fun onRemoteDescriptionSet(description: SessionDescription?) {}

    override fun applyLocalDescription(description: SessionDescription?) {
        coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "Set created-offer as local description")
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Set created-offer as local description for ${description?.description}")
        peerConnection.setLocalDescription(this, description)
    }
}
