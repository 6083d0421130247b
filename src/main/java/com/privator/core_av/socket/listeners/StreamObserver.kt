/*
 * A set of callbacks for stream changes and stream requests in a room. LicodeChannelListener
 * implements it to pass each call to its observers on the main thread.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.StreamConfig

/**
 * A stream message listener interface to be used to get notifications about stream lifecycle, addition, removal and configuration changes
 *
 * @internal
 */
internal interface StreamObserver {

    fun onStreamAdded(stream: Stream)

    fun onStreamConfigChanged(streamId: String, config: StreamConfig)

    /**
     * Stream ids may be null here.
     */
    fun onStreamRemoved(streamId: String?)

    fun onRoomConnected()

    fun onPublishingRequested(streamId: String, peerSocket: String)

    fun onUnpublishingRequested(streamId: String?, peerSocket: String)

    fun onStreamFailed(streamId: String?)
}
