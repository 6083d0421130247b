/*
 * Reacts to a socket event announcing a removed stream. It parses the payload into the same stream
 * description type used for published streams and gives the channel's observers only its id.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.socket.SocketHelper
import io.socket.emitter.Emitter
import org.json.JSONObject

/**
 * @suppress
 *
 */
internal class UnpublishedStreamListener(private val eventName: String, private val onFailure: ((error: String) -> Unit)?, private val channel:LicodeChannel) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        try {
            // If the shared instance is not set, the resulting exception is caught below and
            // reported as a conversion failure.
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            av.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
            av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
            if (!args.isNullOrEmpty()) {
                val convertedArgument =
                        if (args[0] is JSONObject)
                            (args[0] as JSONObject).toString()
                        else
                            av.gson.toJson(args)

                // UnpublishedStreamTypeToken describes PublishedStreamDescription, so this cast
                // matches what Gson builds.
                val model = av.gson.fromJson(convertedArgument, UnpublishedStreamTypeToken().type) as PublishedStreamDescription
                channel.observers.onStreamRemoved(model.id)

            } else
                throw Throwable("Response - Server unexpectedly nullable arguments received")

        } catch (t: Throwable) {
            SocketHelper.logEventError(eventName, t, null, args)
            onFailure?.invoke("Failed to convert response from server")
        }
    }
}
