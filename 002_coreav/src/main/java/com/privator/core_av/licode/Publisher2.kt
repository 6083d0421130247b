package com.privator.core_av.licode

import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.network.utils.BasePresenter
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomUser

/**
 * Publishes and subscribes streams, reporting results through the given callbacks.
 */
interface Publisher2 : BasePresenter<LicodeListener, LicodeListenerAdapter> {

    /**
     * onSuccess receives a String, and onError receives an error message.
     */
    fun publish(usr: RoomUser, stream: Stream, info: RoomInfo, onSuccess: (String) -> Unit, onError: (String) -> Unit)

    fun unpublish(stream: Stream)

    fun disconnect()

    fun subscribe(stream: Stream, onSuccess: (Any) -> Unit, onError: (String) -> Unit)

    fun unsubscribe(stream: Stream)

    /**
     * The message may be null, so implementations must accept it.
     */
    fun handleHandshake(message: LicodeHandshakeMessage?)

    fun stopStream(stream: Stream)

    /**
     * Updates a stream that has already been published.
     */
    fun updateStream(stream: Stream, onSuccess: (String) -> Unit, onError: (String) -> Unit)

    fun sendEvent(name: String, onSuccess: () -> Unit, onError: (String) -> Unit)
}
