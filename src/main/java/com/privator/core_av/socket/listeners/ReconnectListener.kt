/*
 * Handles the socket reconnect event. The server sees a reconnected socket as a new client, so the
 * listener sends the room token again as "reconnected" and RoomStreamsAckCallback replaces the
 * room's streams with the ones the server answers. Before the room is joined there is nothing to
 * restore, so nothing is sent.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.logging.toJsonObject
import com.privator.core_av.socket.SocketHelper
import io.socket.client.Socket
import io.socket.emitter.Emitter

/**
 * @suppress
 *
 */
internal class ReconnectListener(private val eventName: String, private val onFailure: ((error: String) -> Unit)?, private val socket: Socket, private val channel: LicodeChannel) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        try {
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            av.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
            av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
            if (channel.roomProperties == null) return

            val event = SocketEventNames.RECONNECTED
            val payload: Any = toJsonObject(av.gson, channel.getToken())
            av.networkLogger?.onMessageSent("com.privator.core_av", event)
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            socket.emit(event, payload, RoomStreamsAckCallback(av, event, payload, 60000L, channel, RoomStreamsRequest(channel)).ack())
        } catch (t: Throwable) {
            SocketHelper.logEventError(eventName, t, null, args)
            onFailure?.invoke("Failed to request the room streams")
        }
    }
}
