/*
 * Drives one SDP exchange on a PeerConnection as its SdpObserver, moving each step onto the core
 * thread. setDescription starts it, and subclasses fill in prepareDescription,
 * onRemoteDescriptionSet and applyLocalDescription. Each description is munged and kept in
 * mungedDescription. The settingRemoteDescription flag tells onSetSuccess whether the set that just finished
 * was remote, reported as an established connection, or local, handed to the listener. Failures
 * are logged and reported to the listener on the main thread.
 */
package com.privator.core_av.connection.negotiation

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.connection.listeners.ConnectionCallbacks
import com.privator.core_av.sdp.SdpCodecPreferences
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.logging.executeOnMainThread
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal abstract class SdpObserverBase(open val peerConnection: PeerConnection, private val bandwidthStrategy: AbstractBandwidthThrottlingStrategy?, private val listener: ConnectionCallbacks) : SdpObserver {

    /**
     * Throws NullPointerException at construction if PrivatorCoreAV has no instance yet.
     */
    protected val coreAV = (PrivatorCoreAV.instance!! as PrivatorCoreAV)

    private val sdpMunger = SdpCodecPreferences()
    private var mungedDescription: SessionDescription? = null
    private var settingRemoteDescription = false

    /**
     * A null argument selects the local-offer path and a non-null one the remote path; the flag is
     * written before posting so later callbacks see it.
     */
    fun setDescription(description: SessionDescription? = null) {
        settingRemoteDescription = description != null
        coreAV.coreThread.post {
            storeMungedDescription(description)
            prepareDescription(description)
        }
    }

    override fun onCreateSuccess(description: SessionDescription?) {
        if (isDescriptionNull(description)) return
        // Cleared so the next onSetSuccess, for this local description, sends it instead of
        // reporting a connection.
        settingRemoteDescription = false
        coreAV.coreThread.post {
            storeMungedDescription(description)
            applyLocalDescription(mungedDescription)
        }
    }

    override fun onCreateFailure(error: String?) = reportError("Failed to create a session description!! Reason of failure: $error")

    override fun onSetSuccess() {
        if (settingRemoteDescription) {
            executeOnMainThread(coreAV.executor) { listener.onConnectionEstablished(peerConnection) }
            coreAV.coreThread.post { onRemoteDescriptionSet(mungedDescription) }
        } else sendDescription()
    }

    override fun onSetFailure(error: String?) = reportError("Failed to set a session description!! Reason of failure: $error")

    protected abstract fun prepareDescription(description: SessionDescription?)

    protected abstract fun onRemoteDescriptionSet(description: SessionDescription?)

    protected abstract fun applyLocalDescription(description: SessionDescription?)


    private fun storeMungedDescription(description: SessionDescription?) {
        // Applies the bandwidth override when a strategy exists, then audio codec priority.
        mungedDescription =
                description?.let { desc ->
                    sdpMunger.prioritize(bandwidthStrategy?.overrideSDPMaxBw(desc) ?: desc, null, SdpCodecPreferences.CodecConfig.AudioCodecConfig())
                }
    }

    private fun isDescriptionNull(description: SessionDescription?): Boolean {
        if (description == null) {
            reportError("Session Description was null!!")
            return true
        }
        return false
    }

    private fun sendDescription() {
        if (isDescriptionNull(mungedDescription)) return
        executeOnMainThread(coreAV.executor) { listener.onSessionDescriptionCreated(peerConnection, mungedDescription) }
    }

    /**
     * Logs and notifies in the same main-thread task, so both happen together.
     */
    private fun reportError(message: String) = executeOnMainThread(coreAV.executor) {
        coreAV.logger?.error(CoreLogger.PEER_CONNECTION, message = message)
        listener.onSessionError(peerConnection, message)
    }
}
