/*
 * Reacts to signalling-channel events by updating a RoomImpl: its state, its streams map and its
 * observable listeners. Room state gates most handlers: room details are applied only while
 * connecting or reconnecting, new remote streams only while connected, and the move to
 * reconnecting only from connected. Streams are kept in room.streams by streamId, and a stream
 * owned by a local publisher is never announced as a remote publisher.
 * Error paths move the room to FAILED, notify listeners, then drop every observer.
 */
package com.privator.core_av.room.channel

import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomState
import com.privator.core_av.room.RoomState.CONNECTED
import com.privator.core_av.room.RoomState.CONNECTING
import com.privator.core_av.room.RoomState.FAILED
import com.privator.core_av.room.RoomState.RECONNECTING
import com.privator.core_av.room.impl.RoomImpl
import com.privator.core_av.socket.listeners.LicodeChannelListener
import com.privator.core_av.utils.logging.CoreLogger

/**
 * Room network channel listener. Updates the room according to the channel events
 *
 * @property room the room to update
 */
internal class RoomChannelHandler(private val room: RoomImpl) : LicodeChannelListener() {

    /** Update room when channel connects */
    override fun onRoomUpdated(properties: RoomProperties, streams: HashMap<String, Stream>) {
        // Updates are ignored once the room is CONNECTED or FAILED, so listeners get onRoomEnter
        // at most once per connect or reconnect cycle.
        if (room.roomState != CONNECTING && room.roomState != RECONNECTING) {
            return
        }

        coreAV.logger?.info(CoreLogger.ROOM, message = "channel connected, updating room details...")
        coreAV.logger?.debug(CoreLogger.ROOM, message = "with $properties and ${streams.values}")

        // State changes before the notification so listeners reading room.roomState already see
        // CONNECTED.
        room.roomState = RoomState.CONNECTED // update room state
        room.roomObservable.onRoomStateChanged(room.roomState) // notify listeners
        // properties.type is asserted non-null with !!, so a null type throws at this point.
        room.roomInfo = RoomInfo(properties.iceServers, properties.type!!, properties.roomId, properties.sessionId)
        // putAll replaces any entry with the same streamId by the incoming stream.
        room.streams.putAll(streams) // add all the info

        room.roomObservable.onRoomEnter() // notify listeners

        // call the onPublisherJoined for all the streams that are not already in our control
        for (stream in streams.values) {
            // Streams owned by a local publisher are skipped; for example, with three incoming
            // streams where one matches a local publisher, only two onRemotePublisherJoined calls
            // fire.
            if (room.publishers.values.any { it.stream?.streamId == stream.streamId }) {
                continue
            }
            room.roomObservable.onRemotePublisherJoined(stream)
        }
    }

    /** On reconnecting */
    override fun onReconnecting() {
        // Only a CONNECTED room can move to RECONNECTING; the listener notification runs as the
        // transition callback.
        if (room.roomState != CONNECTED)
            return
        room.disposeRoom(RECONNECTING, {
            room.roomObservable.onRoomReconnecting()
        }, true)
    }

    /**
     * Manage room errors
     *
     * @param message error message
     */
    override fun onRoomMessage(message: String) {
        coreAV.logger?.error(CoreLogger.ROOM, message = "room error $message")
        // The move to FAILED happens from any state; listeners get onRoomError before
        // removeAllObservers, so nothing hears events after the error.
        room.disposeRoom(FAILED, {
            room.roomObservable.onRoomError(message)
            room.roomObservable.removeAllObservers() // remove all listeners
            coreAV.logger?.info(CoreLogger.ROOM, message = "room disposed")
        })
    }

    /**
     * Notify room that stream has been added
     *
     * @param stream the added stream
     */
    override fun onStreamAdded(stream: Stream) {
        if (room.roomState != CONNECTED) return
        coreAV.logger?.info(CoreLogger.ROOM, message = "adding remote stream to room")
        coreAV.logger?.debug(CoreLogger.ROOM, message = "adding remote $stream")

        // A duplicate id leaves the stored stream untouched and notifies nobody.
        if (room.streams.containsKey(stream.streamId)) {
            coreAV.logger?.error(CoreLogger.ROOM, message = "this stream is already in the room")
            return
        }

        // The stream is stored before the publisher check, so a local publisher's own stream also
        // ends up in room.streams.
        room.streams[stream.streamId] = stream

        // if is a local publisher ignore
        for ((_, value) in room.publishers) {
            // A match means the id belongs to a local publisher control; listeners get
            // onLocalPublisherJoined with that control instead of a remote-join event.
            if (value.stream?.streamId == stream.streamId) {
                coreAV.logger?.info(CoreLogger.ROOM, message = "Ignoring received remote stream for local publisher")
                room.roomObservable.onLocalPublisherJoined(value)
                return
            }
        }

        room.roomObservable.onRemotePublisherJoined(stream)
    }

    /**
     * On Stream Updated
     * @param streamId the stream updated
     * @param streamConfig the new stream configuration
     */
    override fun onStreamConfigChanged(streamId: String, streamConfig: StreamConfig) {
        // Config changes for streams we publish or already subscribe to are ignored; only
        // unsubscribed remote streams are updated.
        for (publisher in room.publishers.values) {
            if (publisher.stream?.streamId == streamId) { // if is a local publisher ignore
                coreAV.logger?.info(CoreLogger.ROOM, message = "Ignoring received onStreamUpdate for local publisher")
                return
            }
        }

        for (subscriber in room.subscribers.values) {
            if (subscriber.stream.streamId == streamId) { // if is a local subscriber ignore
                coreAV.logger?.info(CoreLogger.ROOM, message = "Ignoring received onStreamUpdate for local subscriber")
                return
            }
        }

        coreAV.logger?.info(CoreLogger.ROOM, message = "received update stream config")
        coreAV.logger?.debug(CoreLogger.ROOM, message = "stream that will be updated $streamId")
        // Unknown ids are dropped without notifying anyone.
        val stream = room.streams[streamId] ?: return
        coreAV.logger?.info(CoreLogger.ROOM, message = "update stream config...")
        coreAV.logger?.debug(CoreLogger.ROOM, message = "new configuration = $streamConfig")
        // The Stream in room.streams is changed in place, so every holder of that reference sees
        // the new flags.
        stream.isAudioMuted = streamConfig.audioMuted
        stream.isVideoMuted = streamConfig.videoMuted
        stream.isScreenshare = streamConfig.screen
        room.roomObservable.onRemotePublisherUpdateStream(stream)
    }

    /**
     * Remove stream from room
     *
     * @param streamId the removed stream id
     */
    override fun onStreamRemoved(streamId: String?) {
        coreAV.logger?.info(CoreLogger.ROOM, message = "removing stream from room")
        coreAV.logger?.debug(CoreLogger.ROOM, message = streamId.toString())
        // room.removeRemoteStream runs before the map entry goes; a null id is passed unchanged to both.
        room.removeRemoteStream(streamId)
        room.streams.remove(streamId)
    }

    /**
     * Stream failed to connect, remove it from room
     *
     * @param streamId the failed stream id
     */
    override fun onStreamFailed(streamId: String?) {
        coreAV.logger?.info(CoreLogger.ROOM, message = "Stream failed to connect")
        coreAV.logger?.debug(CoreLogger.ROOM, message = "Stream = $streamId failed.")
        // Only the map entry is removed; unlike onStreamRemoved, room.removeRemoteStream is not called.
        room.streams.remove(streamId)
    }

    /** On network channel disconnected */
    override fun onDisconnected() {
        if (room.roomState == CONNECTED || room.roomState == CONNECTING) {
            coreAV.logger?.error(CoreLogger.ROOM, message = "room failed - network channel disconnected")
            room.disposeRoom(FAILED, {
                room.roomObservable.onRoomError("Room got disconnected from network")
                room.roomObservable.removeAllObservers() // remove all listeners
                coreAV.logger?.info(CoreLogger.ROOM, message = "room disposed")
            })
        }
    }

    /** Clear all the ingested streams */
    override fun onRoomConnected() {
        coreAV.logger?.info(CoreLogger.ROOM, message = "removing all streams from room")
        // removeRemoteStream runs for every key of a copy first (unpublishing a local publisher
        // drops its entry), and the map is cleared afterwards in one step.
        for (streamId in room.streams.keys.toList()) {
            room.removeRemoteStream(streamId)
        }
        room.streams.clear()
    }
}
