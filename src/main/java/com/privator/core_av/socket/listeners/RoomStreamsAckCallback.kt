/*
 * Handles the server's reply to a room streams request and turns a timed-out, empty or failed
 * reply into a channel error. On success it parses the second argument as the list of published
 * streams and notifies the request's channel observers. It then stores the streams on the room
 * properties and passes those properties to updateRoomProperties. Every failure path, including a
 * parse failure, ends in logEventError and then LicodeChannel.handleError.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.socket.SocketHelper
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck

internal class RoomStreamsAckCallback(
    private val coreAV: PrivatorCoreAV,
    private val eventName: String,
    private val data: Any?,
    responseTimeOut: Long,
    private val channel: LicodeChannel,
    private val request: RoomStreamsRequest
) : AckWithTimeOut(responseTimeOut) {

    override fun call(vararg args: Any) {
        try {
            if (args.firstOrNull() is NoAck)
                throw Exception("Server response timed out!!")
            // A reply made of one null argument counts the same as no arguments at all.
            if (args.isEmpty() || (args.count() == 1 && args[0] == null))
                throw Throwable("response is null!!")
            // a false first argument means no error, otherwise args[1] carries the error message
            if (args[0] == false) {

                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                // The second argument is parsed from its string form, so the payload must print as
                // a JSON array of stream descriptions.
                val streams: ArrayList<PublishedStreamDescription> = coreAV.gson.fromJson("${(args[1])}", StreamsListTypeToken().type)

                // trigger room connected
                request.channel.observers.onRoomConnected()
                // trigger state change
                request.channel.observers.onReconnecting()
                // save updated streams
                request.channel.roomProperties?.streams = streams
                request.channel.updateRoomProperties(request.channel.roomProperties!!)

            } else
                throw Throwable(args[1] as? String)

        } catch (e: Throwable) {
            SocketHelper.logEventError(eventName, e, data, args)
            channel.handleError(e.message ?: "Failed to convert response from server")
        }
    }
}
