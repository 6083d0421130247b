/*
 * Builds a socket.io listener that logs an event's raw arguments, parses them into T with Gson and
 * hands the result to onSuccess. Any failure, including an absent core instance, is logged and
 * reported to onError instead.
 */
package com.privator.core_av.socket

import com.privator.core_av.PrivatorCoreAV
import com.google.gson.reflect.TypeToken
import io.socket.emitter.Emitter
import org.json.JSONArray
import org.json.JSONObject

/**
 * A response listener to be used to get notifications of socket responses
 *
 * @internal
 */
@Suppress("FunctionName")
internal inline fun <reified T> ResponseListener(
    eventName: String,
    noinline onSuccess: (response: T) -> Unit,
    noinline onError: ((error: String) -> Unit)?
) = Emitter.Listener { args ->
    try {
        (PrivatorCoreAV.instance!! as PrivatorCoreAV).run {
            networkLogger?.onMessageReceived("com.privator.core_av", eventName)
            networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))

            // Empty responses are accepted only when T is nullable
            if (args.isNullOrEmpty()) {
                // Casting null to T succeeds only when T is nullable, so a failed cast makes empty
                // arguments an error.
                val nullable = try {
                    null as T
                    true
                } catch (e: TypeCastException) {
                    false
                }
                if (!nullable) throw Throwable("Response - Server unexpectedly nullable arguments received")
            }

            val response: T? =
                args.run {
                    // Arguments that are not a JSONObject are re-serialized as the whole array, so
                    // T must match that array shape; the TypeToken carries the reified T.
                    if (isEmpty()) null
                    else {
                        // JSONObject arguments are parsed from their own JSON text
                        gson.fromJson<T>(if (args[0] is JSONObject) args[0].toString() else JSONArray(args).toString(),
                                object : TypeToken<T>() {}.type
                        )
                    }
                }
            onSuccess(response as T)
        }
    } catch (e: Throwable) {
        // An exception thrown inside onSuccess also lands here, so onError can follow a response
        // that was already delivered.
        logEventError(eventName, e, null, args)
        onError?.invoke("Failed to convert response from server")
    }
}
