/*
 * Declares the signaling operations for publishing, subscribing, updating and recording streams,
 * and inherits event observation from ObservableConnection typed with LicodeChannelEvents and
 * LicodeChannelListener. Publish, subscribe and the recording calls report their outcome only
 * through the onSuccess and onError callbacks, while the other operations return nothing.
 */
package com.privator.core_av.licode

import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomUser
import com.privator.core_av.socket.ObservableConnection
import com.privator.core_av.socket.listeners.LicodeChannelEvents
import com.privator.core_av.socket.listeners.LicodeChannelListener

internal interface SignalingChannel : ObservableConnection<LicodeChannelEvents, LicodeChannelListener> {

    /**
     * Room details arrive as RoomInfo in the parameter named options, and errors reach onError as
     * a String.
     */
    fun publish(user: RoomUser, stream: Stream, options: RoomInfo, onSuccess: (String) -> Unit, onError: (String) -> Unit)

    fun unpublish(stream: Stream)

    /**
     * muteOption may be null, and onSuccess receives an untyped, nullable result.
     */
    fun subscribe(stream: Stream, muteOption: MuteStreamOption?, onSuccess: (Any?) -> Unit, onError: (String) -> Unit)

    fun unsubscribe(stream: Stream)

    fun sendMessage(message: LicodeHandshakeMessage?)

    fun updateStream(stream: Stream)

    /**
     * Starts recording a stream that has already been published; onSuccess receives the recording id.
     */
    fun startRecording(stream: Stream, onSuccess: (String) -> Unit, onError: (String) -> Unit)

    /**
     * The id is a String, the same type that startRecording passes to its onSuccess.
     */
    fun stopRecording(id: String, onSuccess: () -> Unit, onError: (String) -> Unit)
}
