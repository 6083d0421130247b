/*
 * Buffers remote ICE candidates from signaling in a queue and hands them to the PeerConnection
 * only once it has a remote description. It also acts as the PeerConnection observer: it logs
 * state changes, forwards locally gathered candidates through sendCandidate, and reports a failed
 * ICE connection through sendError. Queue work is posted to core.coreThread, so adding, draining
 * and clearing the queue run in posting order.
 */
package com.privator.core_av.connection

import com.privator.core_av.Stream
import com.privator.core_av.connection.listeners.HandshakeSender
import com.privator.core_av.networking.internal.models.Candidate
import com.privator.core_av.logging.runOnExecutor
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Base connection
 */
internal abstract class BaseConnection(
    stream: Stream? = null,
    iceServers: List<PeerConnection.IceServer>?,
    handshakeSender: HandshakeSender
) :
    AbstractPeerConnectionHandler(stream, iceServers, handshakeSender),
    PeerConnection.Observer {

    // region PROPERTIES
    var pendingCandidates: Queue<IceCandidate> = ConcurrentLinkedQueue()

    // region UTILITY FUNCTIONS
    private fun addQueuedCandidates() {
        // The queue is drained only once a remote description exists. Until then candidates stay
        // queued, and a later addRemoteCandidate or onConnectionEstablished drains them.
        if (peerConnection?.remoteDescription != null) {
            while (pendingCandidates.peek() != null) {
                // Candidates are polled in FIFO order, so they reach the PeerConnection in the
                // order they arrived.
                pendingCandidates.poll().let {
                    core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Adding remote candidate FROM queue to PeerConnection: ${it.sdp}")
                    peerConnection?.addIceCandidate(it)
                }
            }
        }
    }
    // endregion

    // region PUBLIC FUNCTIONS

    /**
     * Add remote candidate
     */
    override fun addRemoteCandidate(candidate: Candidate?) {
        // Posting to coreThread puts each new candidate in order with the drains and with
        // dispose's clear.
        core.coreThread.post {
            // toIceCandidate returns null for a null or blank candidate and for end markers, so
            // those are logged and dropped.
            toIceCandidate(candidate)?.let {
                // The candidate is always queued first, even when a remote description already
                // exists, so it goes after any older queued candidates.
                val offered = pendingCandidates.offer(it)
                core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Offer candidate to queue ${it.sdp}, added: $offered")
                addQueuedCandidates()
            } ?: core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Discarding remote candidate: $candidate")
        }
    }

    /**
     * Adds the queued remote candidates once the connection is established
     */
    override fun onConnectionEstablished(peerConnection: PeerConnection) {
        // Callbacks for any other PeerConnection instance are ignored.
        if (peerConnection != this.peerConnection) return
        core.coreThread.post { addQueuedCandidates() }
    }
    // endregion

    /**
     * Dispose
     */
    override fun dispose() {
        // The clear is posted, so it runs after any add tasks that were already posted.
        core.coreThread.post { pendingCandidates.clear() }
    }

    // region PEER CONNECTION OBSERVER
    override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {
        core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Signaling state change: $signalingState")
    }

    override fun onIceConnectionChange(peerConnectionState: PeerConnection.IceConnectionState?) {
        core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "PeerConnection state change: $peerConnectionState")
        if (peerConnectionState == PeerConnection.IceConnectionState.FAILED)
            // The error is dispatched to core.executor rather than raised on the observer's
            // callback thread.
            runOnExecutor(core.executor) { sendError("PeerConnection error while exchanging ice candidates") }
    }

    override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
        core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "PeerConnection onConnectionChange state = $newState")
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {}

    override fun onIceGatheringChange(iceGatherState: PeerConnection.IceGatheringState?) {
        core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Ice Gathering state change: $iceGatherState")
        // When gathering finishes, toCandidate(null) builds the end marker Candidate(0, "end",
        // "end") for the remote peer.
        if (iceGatherState == PeerConnection.IceGatheringState.COMPLETE) sendCandidate(toCandidate(null))
    }

    override fun onIceCandidate(candidate: IceCandidate?) {
        core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Sending iceCandidate: ${candidate?.sdp}")
        // A null candidate also becomes the end marker in toCandidate.
        sendCandidate(toCandidate(candidate))
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) {}

    override fun onDataChannel(dataChannel: DataChannel?) {}

    override fun onRenegotiationNeeded() {
        core.logger?.error(CoreLogger.PEER_CONNECTION, message = "PeerConnection requested a new renegotiation, should not happen")
    }

    override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
    // endregion
}
