/*
 * Handles the socket reconnecting event: it logs the event and marks the connection reconnecting.
 */
package com.privator.core_av.socket

import com.privator.core_av.PrivatorCoreAV
import io.socket.emitter.Emitter

/**
 * Calls [SocketConnection.onSocketReconnecting] when the socket fires "reconnecting".
 */
internal class ReconnectingListener(private val event: String, private val onError: ((String) -> Unit)?, private val connection: SocketConnection<*, *>) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        try {
            val core = PrivatorCoreAV.instance!! as PrivatorCoreAV
            core.networkLogger?.onMessageReceived("com.privator.core_av", event)
            core.networkLogger?.onMessageReceived("com.privator.core_av", core.gson.toJson(args))
            connection.onSocketReconnecting()
        } catch (t: Throwable) {
            SocketHelper.logEventError(event, t, null, args)
            onError?.invoke("Failed to handle $event")
        }
    }
}
