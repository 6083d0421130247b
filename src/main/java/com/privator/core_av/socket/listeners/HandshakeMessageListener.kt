/*
 * Reacts to a socket handshake event by parsing its payload into a handshake message and passing
 * the whole model to the channel's observers. Logging comes first, so the event name and raw
 * arguments are recorded even when parsing later fails.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.socket.SocketHelper
import io.socket.emitter.Emitter

/**
 * @suppress
 *
 */
internal class HandshakeMessageListener(private val eventName: String, private val onFailure: ((error: String) -> Unit)?, private val channel:LicodeChannel) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        try {
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            av.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
            av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
            if (!args.isNullOrEmpty()) {

                // The first argument is parsed from its own JSON text, whether a JSONObject or a
                // JSON string.
                val convertedArgument = args[0].toString()

                // A new token instance is built on each call to supply the reflected model type to
                // Gson.
                val model = av.gson.fromJson(convertedArgument, HandshakeMessageTypeToken().type) as LicodeHandshakeMessage
                channel.observers.onHandshake(model)

            } else
                throw Throwable("Response - Server unexpectedly nullable arguments received")

        } catch (t: Throwable) {
            SocketHelper.logEventError(eventName, t, null, args)
            // onFailure is optional; when it is null, the error is only logged.
            onFailure?.invoke("Failed to convert response from server")
        }
    }
}
