/*
 * Listens for a stream update event and logs it. It parses the first argument into a StreamUpdate
 * and forwards that update's stream id and config to the channel observers. Any failure is logged
 * and reported to the optional onError with a fixed message, including an empty argument list or a
 * null parse result.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.StreamUpdate
import com.privator.core_av.socket.SocketHelper
import io.socket.emitter.Emitter
import org.json.JSONObject

internal class StreamUpdateListener(private val eventName: String, private val onError: ((String) -> Unit)?, private val channel: LicodeChannel) : Emitter.Listener {

    override fun call(vararg args: Any) {
        try {
            val coreAV: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
            coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
            coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
            if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
            // A JSONObject is parsed from its own text. Otherwise Gson serializes the whole
            // argument array, and that text is parsed instead.
            val jsonString: String = if (args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)
            val streamUpdate: StreamUpdate = coreAV.gson.fromJson(jsonString, StreamUpdateTypeToken().type)
                ?: throw TypeCastException("null cannot be cast to non-null type com.privator.core_av.networking.internal.models.StreamUpdate")

            // trigger streamUpdate callback
            channel.observers.onStreamConfigChanged(streamUpdate.streamId, streamUpdate.config)

        } catch (e: Throwable) {
            SocketHelper.logEventError(eventName, e, null, args)
            onError?.invoke("Failed to convert response from server")
        }
    }
}
