/*
 * Base class for a WebRTC peer connection that exchanges LicodeHandshakeMessage objects through a
 * HandshakeSender. The init block gets the core singleton and creates the PeerConnection, with
 * this object as its observer. Incoming handshake messages record the peer socket and hand
 * answers, offers and candidates to the subclass hooks. Outgoing descriptions and candidates are
 * tagged with the stream id and the last recorded peer socket.
 */
package com.privator.core_av.connection

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.connection.listeners.ConnectionCallbacks
import com.privator.core_av.connection.listeners.HandshakeSender
import com.privator.core_av.logging.runOnExecutor
import com.privator.core_av.networking.internal.models.AnswerHandshakeMessage
import com.privator.core_av.networking.internal.models.Candidate
import com.privator.core_av.networking.internal.models.CandidateHandshakeMessage
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.OfferHandshakeMessage
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal abstract class AbstractPeerConnectionHandler(stream: Stream? = null, iceServers: List<PeerConnection.IceServer>?, signaler: HandshakeSender) : PeerConnection.Observer, ConnectionCallbacks {

    protected val core: PrivatorCoreAV
    var peerConnection: PeerConnection? = null
    var stream: Stream? = stream
    open var signaler: HandshakeSender = signaler
    /**
     * Overwritten by every incoming handshake message and copied into every outgoing one, so
     * replies go to the socket that last sent a message.
     */
    var peerSocket: String? = null

    abstract fun dispose()
    abstract fun addRemoteCandidate(candidate: Candidate?)
    abstract fun setRemoteAnswer(sdp: SessionDescription?)
    abstract fun setRemoteOffer(sdp: SessionDescription?)
    abstract fun createOffer(withVideo: Boolean)

    fun onHandshakeMessage(message: LicodeHandshakeMessage) {

        val msg = message.msg
        peerSocket = message.peerSocket
        core.logger?.info(CoreLogger.PEER_CONNECTION, message = "Received a licodeHandshakeMessage...")
        core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Received licodeHandshakeMessage for peerSocket= $peerSocket  with content= $msg")

        // A message of any other type matches no branch and is ignored, though peerSocket has
        // already been updated.
        when (msg) {
            is AnswerHandshakeMessage -> setRemoteAnswer(msg.getSessionDescription())
            is OfferHandshakeMessage -> setRemoteOffer(msg.getSessionDescription())
            is CandidateHandshakeMessage -> addRemoteCandidate(msg.candidate)
        }
    }

    open fun sendCandidate(candidate: Candidate) {
        // Sending runs on the core executor. The stream must be set by then, or stream!! throws on
        // that executor.
        runOnExecutor(core.executor) {
            signaler.sendMessage(LicodeHandshakeMessage(stream!!.streamId, candidate, peerSocket))
        }
    }

    override fun onSessionDescriptionCreated(peerConnection: PeerConnection, sessionDescription: SessionDescription?) {

        // Callbacks from any PeerConnection other than the one this handler currently holds are
        // dropped.
        if (peerConnection != this.peerConnection) return
        signaler.sendMessage(LicodeHandshakeMessage(stream!!.streamId, sessionDescription, peerSocket))
    }

    override fun onSessionError(peerConnection: PeerConnection, error: String) {
        if (peerConnection != this.peerConnection) return
        sendError(error)
    }

    open fun sendError(message: String) {
        signaler.sendError(message)
    }

    init {
        // Throws if the core singleton is not yet set. The cast assumes the instance is a
        // PrivatorCoreAV.
        this.core = PrivatorCoreAV.instance!! as PrivatorCoreAV
        try {
            core.logger?.info(CoreLogger.PEER_CONNECTION, message = "Creating peerConnection...")
            if (peerConnection == null)
                peerConnection = core.peerConnectionFactory.createPeerConnection(iceServers, this)
            core.logger?.info(CoreLogger.PEER_CONNECTION, message = "PeerConnection created")
        } catch (throwable: Throwable) {
            // On a creation failure, peerConnection stays null and the error is sent later on the
            // executor instead of being thrown from the constructor.
            runOnExecutor(core.executor) { sendError("Failed to create a peerConnection") }
        }
    }
}
