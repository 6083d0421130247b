/*
 * Declares the requests the SDK sends to a Licode room: publishing, subscribing, muting and
 * updating streams, handling handshakes and sending events. As an ObservableConnection, it also
 * holds LicodeChannelListener observers for what the room sends back.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomUser
import com.privator.core_av.socket.ObservableConnection

/**
 * A room interactor interface to be used to communicate with Licode.
 *
 * @internal
 */
internal interface RoomInteractor : ObservableConnection<LicodeChannelEvents, LicodeChannelListener> {

    /**
     * onSuccess receives the id of the published stream as a String.
     */
    fun publishStream(user: RoomUser, stream: Stream, roomInfo: RoomInfo, onSuccess: (streamId: String) -> Unit, onError: (error: String) -> Unit)

    fun unpublishStream(stream: Stream)

    /**
     * option may be null, and the success payload is untyped.
     */
    fun muteStream(stream: Stream, option: MuteStreamOption?, onSuccess: (Any?) -> Unit, onError: (error: String) -> Unit)

    fun subscribeStream(stream: Stream)

    fun handleHandshake(message: LicodeHandshakeMessage?)

    fun disconnectFromRoom()

    fun unsubscribeStream(stream: Stream)

    fun updateStream(stream: Stream, onSuccess: (String) -> Unit, onError: (error: String) -> Unit)

    fun sendEvent(eventName: String, onSuccess: () -> Unit, onError: (error: String) -> Unit)
}
