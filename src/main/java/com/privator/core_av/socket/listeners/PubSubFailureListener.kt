/*
 * Listens for a publish or subscribe failure event and logs it. It parses the first argument into
 * a PubSubFailure and reports that failure's stream id to the channel observers through
 * onStreamFailed. Empty arguments, parse errors and a null result are all logged with
 * logEventError. Each of them then becomes the fixed message passed to the optional onError.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PubSubFailure
import com.privator.core_av.socket.SocketHelper
import io.socket.emitter.Emitter
import org.json.JSONObject

internal class PubSubFailureListener(private val eventName: String, private val onError: ((String) -> Unit)?, private val channel: LicodeChannel) : Emitter.Listener {

    override fun call(vararg args: Any) {
        try {
            val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
            coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
            coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))

            if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
            // A JSONObject payload is parsed from its own text. Any other payload is parsed from
            // the Gson form of the whole argument array.
            val jsonString: String = if (args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)

            val failure: PubSubFailure = coreAV.gson.fromJson(jsonString, PubSubFailureTypeToken().type)
                ?: throw TypeCastException("null cannot be cast to non-null type com.privator.core_av.networking.internal.models.PubSubFailure")

            // trigger pubSubFailure callback
            channel.observers.onStreamFailed(failure.streamId)
        } catch (e: Throwable) {
            SocketHelper.logEventError(eventName, e, null, args)
            onError?.invoke("Failed to convert response from server")
        }
    }
}
