/*
 * Reacts to a socket event announcing a newly published stream. It parses the payload into a
 * stream description and passes the converted stream to the channel's observers. The logger, Gson
 * and the observers are all read from shared objects on every call.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.socket.SocketHelper
import com.privator.core_av.socket.toStream
import io.socket.emitter.Emitter
import org.json.JSONObject

/**
 * @suppress
 *
 */
internal class PublishedStreamListener(private val eventName: String, private val onFailure: ((error: String) -> Unit)?, private val channel:LicodeChannel) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        try {
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            av.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
            av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
            if (!args.isNullOrEmpty()) {
                // A JSONObject payload is used as its own JSON text; any other first argument
                // makes Gson serialize the whole argument array instead.
                val convertedArgument =
                        if (args[0] is JSONObject)
                            (args[0] as JSONObject).toString()
                        else
                            av.gson.toJson(args)

                val model = av.gson.fromJson(convertedArgument, PublishedStreamTypeToken().type) as PublishedStreamDescription
                channel.observers.onStreamAdded(model.toStream())
            } else
                throw Throwable("Response - Server unexpectedly nullable arguments received")

        } catch (t: Throwable) {
            // Every failure ends here, including an empty argument list or an unset shared
            // instance, so observers are not notified.
            SocketHelper.logEventError(eventName, t, null, args)
            onFailure?.invoke("Failed to convert response from server")
        }
    }
}
