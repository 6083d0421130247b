/*
 * Passes each Licode channel event to every registered observer by posting the loop onto the main
 * thread through the shared core executor. Events may arrive on any thread, but observers
 * inherited from ConnectionObservers receive them only on the main thread.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.socket.ConnectionObservers
import com.privator.core_av.logging.executeOnMainThread
import java.util.HashMap

/**
 * A channel listener
 *
 * @internal
 */
internal abstract class LicodeChannelListener : ConnectionObservers<LicodeChannelEvents>(), LicodeChannelEvents {

    /**
     * Because dispatch is posted, this call returns before observers run, and the loop uses
     * whatever observers are registered when the posted block executes.
     */
    override fun onRoomUpdated(roomProperties: RoomProperties, streams: HashMap<String, Stream>) =
            coreAV.executor.executeOnMainThread { observers.forEach { it.onRoomUpdated(roomProperties, streams) } }

    override fun onRoomMessage(message: String) =
            coreAV.executor.executeOnMainThread { observers.forEach { it.onRoomMessage(message) } }

    override fun onStreamAdded(stream: Stream) =
            coreAV.executor.executeOnMainThread { observers.forEach { it.onStreamAdded(stream) } }

    /**
     * streamId may be null and is passed on unchanged, so observers must handle null.
     */
    override fun onStreamRemoved(streamId: String?) =
            coreAV.executor.executeOnMainThread { observers.forEach { it.onStreamRemoved(streamId) } }

    override fun onStreamConfigChanged(streamId: String, config: StreamConfig) =
            coreAV.executor.executeOnMainThread { observers.forEach { it.onStreamConfigChanged(streamId, config) } }

    override fun onStreamFailed(streamId: String?) =
            coreAV.executor.executeOnMainThread { observers.forEach { it.onStreamFailed(streamId) } }

    override fun onRoomConnected() =
            coreAV.executor.executeOnMainThread { observers.forEach { it.onRoomConnected() } }

    override fun onPublishingRequested(streamId: String, peerSocket: String) =
            coreAV.executor.executeOnMainThread { observers.forEach { it.onPublishingRequested(streamId, peerSocket) } }

    /**
     * streamId may be null, while peerSocket is required.
     */
    override fun onUnpublishingRequested(streamId: String?, peerSocket: String) =
            coreAV.executor.executeOnMainThread { observers.forEach { it.onUnpublishingRequested(streamId, peerSocket) } }

    /**
     * Handshake messages use the same posting as the other events, so they keep the order in which
     * the executor runs posted tasks.
     */
    override fun onHandshake(handshake: LicodeHandshakeMessage) =
            coreAV.executor.executeOnMainThread { observers.forEach { it.onHandshake(handshake) } }
}
