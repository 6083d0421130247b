/*
 * Reacts to a socket event carrying a publishing request. The payload is parsed into a
 * PublishingRequest, and its stream id and peer socket are forwarded to the observers as a
 * publishing request.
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
internal class PublishingRequestListener(private val eventName: String, private val onFailure: ((error: String) -> Unit)?, private val channel:LicodeChannel) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        try {
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            av.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
            av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
            if (!args.isNullOrEmpty()) {

                // For example, a JSONObject argument is passed on as its own text, while a plain
                // string argument makes Gson serialize the whole argument array.
                val convertedArgument =
                        if (args[0] is JSONObject)
                            (args[0] as JSONObject).toString()
                        else
                            av.gson.toJson(args)

                val model = av.gson.fromJson(convertedArgument, PublishingRequestTypeToken().type) as PublishingRequest
                // Both fields are required; if either is absent, the non-null assertion throws and
                // the failure callback runs instead.
                channel.observers.onPublishingRequested(model.streamId!!, model.peerSocket!!)

            } else
                throw Throwable("Response - Server unexpectedly nullable arguments received")

        } catch (t: Throwable) {
            SocketHelper.logEventError(eventName, t, null, args)
            onFailure?.invoke("Failed to convert response from server")
        }
    }
}
