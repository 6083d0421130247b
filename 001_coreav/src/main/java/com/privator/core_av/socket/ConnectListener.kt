/*
 * Handles the socket connect event: it logs the event and marks the connection connected.
 */
package com.privator.core_av.socket

import com.privator.core_av.PrivatorCoreAV
import io.socket.emitter.Emitter

/**
 * Calls [SocketConnection.onSocketConnected] when the socket fires "connect".
 */
internal class ConnectListener(private val event: String, private val onError: ((String) -> Unit)?, private val connection: SocketConnection<*, *>) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        try {
            val core = PrivatorCoreAV.instance!! as PrivatorCoreAV
            core.networkLogger?.onMessageReceived("com.privator.core_av", event)
            core.networkLogger?.onMessageReceived("com.privator.core_av", core.gson.toJson(args))
            connection.onSocketConnected()
        } catch (t: Throwable) {
            SocketHelper.logEventError(event, t, null, args)
            onError?.invoke("Failed to handle $event")
        }
    }
}
