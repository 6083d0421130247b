/*
 * Reacts to a socket event carrying an unpublishing request, parsed into the same
 * PublishingRequest model used for publishing requests. Its stream id and peer socket go to the
 * observers' unpublishing-request notification.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PublishingRequest
import com.privator.core_av.socket.SocketHelper
import io.socket.emitter.Emitter
import org.json.JSONObject

/**
 * @suppress
 *
 */
internal class UnpublishingRequestListener(private val eventName: String, private val onFailure: ((error: String) -> Unit)?, private val channel:LicodeChannel) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        try {
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            av.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
            av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
            // An empty argument list is turned into an error so it takes the same logging and
            // callback path as a parse failure.
            if (!args.isNullOrEmpty()) {

                val convertedArgument =
                        if (args[0] is JSONObject)
                            (args[0] as JSONObject).toString()
                        else
                            av.gson.toJson(args)

                val model = av.gson.fromJson(convertedArgument, UnpublishingRequestTypeToken().type) as PublishingRequest
                channel.observers.onUnpublishingRequested(model.streamId!!, model.peerSocket!!)

            } else
                throw Throwable("Response - Server unexpectedly nullable arguments received")

        } catch (t: Throwable) {
            // The failure callback always receives one fixed message, so the actual cause is
            // visible only in the event error log.
            SocketHelper.logEventError(eventName, t, null, args)
            onFailure?.invoke("Failed to convert response from server")
        }
    }
}
