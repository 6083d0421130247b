/*
 * Handles a description from the remote side: sets it as remote description and, if it was an
 * offer, creates an answer, which the base class munges and applyLocalDescription sets locally
 * before it reaches the listener.
 */
package com.privator.core_av.connection.negotiation

import com.privator.core_av.connection.listeners.ConnectionCallbacks
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class AnswerSdpObserver(override val peerConnection: PeerConnection, private val constraints: MediaConstraints, strategy: AbstractBandwidthThrottlingStrategy?, listener: ConnectionCallbacks) : SdpObserverBase(peerConnection, strategy, listener) {

    override fun prepareDescription(description: SessionDescription?) {
        coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "Set received-${description?.type} as remote description")
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Set received-${description?.type} as remote description for ${description?.description}")
        // Passes the description as received; the munged copy is used only from
        // onRemoteDescriptionSet onward.
        peerConnection.setRemoteDescription(this, description)
    }

    override fun onRemoteDescriptionSet(description: SessionDescription?) {
        // A remote ANSWER completes an exchange this side began, so nothing more is created; an
        // OFFER goes on to createAnswer.
        if (description?.type == SessionDescription.Type.ANSWER) return
        coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "Create answer")
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Create answer with constraints=$constraints")
        peerConnection.createAnswer(this, constraints)
    }

    override fun applyLocalDescription(description: SessionDescription?) {
        coreAV.logger?.info(CoreLogger.PEER_CONNECTION, message = "Set created-answer as local description")
        coreAV.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Set created-answer as local description for ${description?.description}")
        peerConnection.setLocalDescription(this, description)
    }
}
