/*
 * Peer connection for a single stream. It hands SDP negotiation to a throttled SDP handler and
 * reports remote streams being added or removed to a listener. Construction registers a stats
 * command under a random id and builds the handler around the PeerConnection that already exists.
 * addStream attaches local media on the core thread and then asks for an offer. dispose drops the
 * listener, the handler and the stats command, then removes the media and closes the connection on
 * the core thread.
 */
package com.privator.core_av.connection

import com.privator.core_av.Stream
import com.privator.core_av.connection.listeners.HandshakeSender
import com.privator.core_av.connection.listeners.StreamEventListener
import com.privator.core_av.connection.negotiation.SdpHandler
import com.privator.core_av.connection.negotiation.ThrottledSdpHandler
import com.privator.core_av.logging.executeOnMainThread
import com.privator.core_av.logging.runOnExecutor
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.utils.logging.InternalStatsLogger
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription

internal class StreamPeerConnection(
    stream: Stream? = null,
    iceServers: List<PeerConnection.IceServer>?,
    hasAudio: Boolean,
    hasVideo: Boolean,
    strategy: AbstractBandwidthThrottlingStrategy?,
    streamListener: StreamEventListener?,
    override var signaler: HandshakeSender
) : BaseConnection(
    stream
    , iceServers, signaler
) {

    /**
     * Only a true flag produces an offer; a false call does nothing. After dispose the handler is
     * null and nothing happens.
     */
    override fun createOffer(withVideo: Boolean) {
        if (withVideo) sdpHandler?.createOffer()
    }

    /**
     * Answers and offers take the same path into the SDP handler. Once dispose has cleared the
     * handler, incoming descriptions are silently dropped.
     */
    override fun setRemoteAnswer(sdp: SessionDescription?) {
        sdpHandler?.handleRemoteDescription(sdp)
    }

    override fun setRemoteOffer(sdp: SessionDescription?) {
        sdpHandler?.handleRemoteDescription(sdp)
    }

    var sdpHandler: SdpHandler?
    private var streamListener: StreamEventListener? = streamListener
    /**
     * Generated once, on first read. The init block reads it first to key the stats command, and
     * dispose removes that same key.
     */
    val id: String by lazy(UuidSupplier)

    /**
     * Transceiver events are ignored; remote media reaches the listener through onAddStream
     * instead.
     */
    override fun onTrack(transceiver: RtpTransceiver?) {
    }

    override fun onAddStream(mediaStream: MediaStream?) {

        // Runs on the WebRTC callback thread; only the listener notification is moved to the
        // executor and then the main thread, where the host plays the stream in its view.
        stream!!.mediaStream = mediaStream

        core.executor.executeOnMainThread { streamListener?.onStreamAdded(stream!!) }
    }

    override fun onRemoveStream(mediaStream: MediaStream?) {

        // Removal is logged at error level and the listener is notified on the executor; stream!!
        // throws there if the stream has been cleared.
        runOnExecutor(core.executor) {
            core.logger?.error(
                CoreLogger.PEER_CONNECTION,
                message = "MediaStream $mediaStream got removed from peerConnection"
            )
            streamListener?.onStreamRemoved(stream!!)
        }
    }

    fun addStream(stream: Stream, peerSocket: String?) {

        // Set synchronously so that handshake messages sent after this call carry the new stream
        // id and peer socket.
        this.stream = stream
        this.peerSocket = peerSocket

        core.logger?.info(CoreLogger.PUBLISHER, message = "Add stream to peerConnection")
        // Attaching the media is posted to the core thread, but createOffer below is called
        // straight away, without waiting for this block to run.
        core.coreThread.post {

            core.logger?.debug(
                CoreLogger.PUBLISHER,
                message = "Adding to peerConnection stream =$stream for peerSocket= $peerSocket"
            )

            val mediaStream = stream.mediaStream

            // A stream without media is logged and skipped. The offer below is still requested.
            if (mediaStream == null) {
                core.logger?.error(CoreLogger.PEER_CONNECTION, message = "MediaStream was null stream= $stream")
                return@post
            }

            try {
                peerConnection?.addStream(stream.mediaStream)
            } catch (throwable: Throwable) {
                core.logger?.error(CoreLogger.PEER_CONNECTION, message = "MediaStream got removed from peerConnection")
                signaler.sendError("MediaStream has been disposed")
            }
        }

        core.logger?.info(CoreLogger.PUBLISHER, message = "Create offer")
        createOffer(true)
    }

    override fun dispose() {
        super.dispose()

        streamListener = null
        // With the handler cleared, later createOffer, setRemoteAnswer and setRemoteOffer calls do
        // nothing.
        sdpHandler = null
        InternalStatsLogger.removeCommand(id)

        core.logger?.info(CoreLogger.PEER_CONNECTION, message = "Disposing peerConnection...")

        // Removing the media and closing the connection happen later on the core thread, so
        // peerConnection stays set until this block runs.
        core.coreThread.post {

            try {
                stream?.mediaStream?.let {
                    core.logger?.info(CoreLogger.PEER_CONNECTION, message = "Removing stream from peerConnection")
                    core.logger?.debug(CoreLogger.PEER_CONNECTION, message = "Remove stream $stream from peerConnection")
                    peerConnection?.removeStream(it)
                }
                // The stream's media reference is cleared whether or not it was attached.
                stream?.mediaStream = null
            } catch (throwable: Throwable) {
                core.logger?.warn(CoreLogger.PEER_CONNECTION, message = "Tried to remove a null mediaStream from peerConnection")
            }

            try {
                // peerConnection is nulled only if close succeeds. If close throws, the reference
                // is kept and only an error is logged.
                peerConnection?.close()
                peerConnection = null
                core.logger?.info(CoreLogger.PEER_CONNECTION, message = "PeerConnection disposed")
            } catch (throwable: Throwable) {
                core.logger?.error(
                    CoreLogger.PEER_CONNECTION,
                    message = "PeerConnection failed to dispose ${throwable.localizedMessage}"
                )
            }
        }
    }

    init {
        // The command reads peerConnection each time it runs and wraps the caller's callback in
        // StatsObserverAdapter. Once dispose nulls the connection, a call does nothing.
        InternalStatsLogger.addCommand(id) { peerConnection?.getStats(StatsObserverAdapter(it), null) }
        // peerConnection!! throws here if the PeerConnection could not be created during
        // superclass construction.
        sdpHandler = ThrottledSdpHandler(
            peerConnection!!,
            createOfferConstraints(hasAudio, hasVideo),
            strategy,
            this
        )
    }
}
