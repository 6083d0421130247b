/*
 * Logs the event name and its arguments, then parses the first argument into a PubSubFailure with
 * PubSubFailureRetryTypeToken. It then tells the channel observers that that stream
 * failed. Empty arguments, a parse error or a null result are all caught and logged with
 * logEventError. Each of them then becomes a fixed message for the optional onError.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PubSubFailure
import com.privator.core_av.socket.SocketHelper
import io.socket.emitter.Emitter
import org.json.JSONObject

internal class PubSubFailureRetryListener(private val eventName: String, private val onError: ((String) -> Unit)?, private val channel: LicodeChannel) : Emitter.Listener {

    override fun call(vararg args: Any) {
        try {
            val coreAV: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
            coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
            coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))

            if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
            val jsonString: String = if (args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)

            // Gson returns null for a JSON null payload, so the elvis operator turns that case
            // into a thrown error that the catch block reports.
            val failure: PubSubFailure = coreAV.gson.fromJson(jsonString, PubSubFailureRetryTypeToken().type)
                ?: throw TypeCastException("null cannot be cast to non-null type com.privator.core_av.networking.internal.models.PubSubFailure")

            // trigger pubSubFailure callback
            channel.observers.onStreamFailed(failure.streamId)
        } catch (e: Throwable) {
            SocketHelper.logEventError(eventName, e, null, args)
            onError?.invoke("Failed to convert response from server")
        }
    }
}
