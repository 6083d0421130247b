/*
 * Joins the connection, handshake and stream callbacks with two room-level callbacks, which
 * together form the full set of events a Licode channel delivers to observers.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.Stream
import com.privator.core_av.socket.ConnectionObserver
import com.privator.core_av.networking.internal.models.RoomProperties
import java.util.HashMap

/**
 * A channel message listener interface to be used to get notifications of stream events sent from Licode
 *
 */
internal interface LicodeChannelEvents : ConnectionObserver, HandshakeObserver, StreamObserver {

    fun onRoomUpdated(roomProperties: RoomProperties, streams: HashMap<String, Stream>)

    fun onRoomMessage(message: String)
}
