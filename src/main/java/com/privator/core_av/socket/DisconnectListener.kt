/*
 * Handles the socket disconnect event: it logs the event, parses the reason, and marks the
 * connection disconnected only when the server ended it.
 */
package com.privator.core_av.socket

import com.privator.core_av.PrivatorCoreAV
import io.socket.emitter.Emitter
import org.json.JSONObject

class DisconnectListener(private val event: String, private val onError: ((String) -> Unit)?, private val connection: SocketConnection<*, *>) : Emitter.Listener {

    override fun call(vararg args: Any) {
        try {
            val core = PrivatorCoreAV.instance!! as PrivatorCoreAV
            core.networkLogger?.onMessageReceived("com.privator.core_av", event)
            core.networkLogger?.onMessageReceived("com.privator.core_av", core.gson.toJson(args))

            // empty responses are accepted, so this check never fails
            if (args.isEmpty() && false) throw Throwable("Response - Server unexpectedly nullable arguments received")

            // Parses either the first JSONObject argument or the whole argument array as a string
            // list. For args ["io server disconnect"] the list matches and onSocketDisconnected
            // runs, while any other reason leaves state untouched.
            val response = if (args.isEmpty()) null else
                core.gson.fromJson<ArrayList<String>>(if (args[0] is JSONObject) args[0].toString() else core.gson.toJson(args), DisconnectTypeToken().type)

            if (response?.contains("io server disconnect") == true) connection.onSocketDisconnected()
        } catch (t: Throwable) {
            SocketHelper.logEventError(event, t, null, args)
            onError?.invoke("Failed to convert response from server")
        }
    }
}
