/*
 * Handle the socket's own connection events (connect, reconnecting, reconnect_failed): each logs
 * the event and hands it to the connection's matching state method.
 */
package com.privator.core_av.socket

import com.privator.core_av.PrivatorCoreAV
import io.socket.emitter.Emitter

/**
 * Logs [event] and calls [onEvent]; a failure goes to [onError].
 */
internal open class SocketStateListener(private val event: String, private val onError: ((String) -> Unit)?, private val onEvent: () -> Unit) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        try {
            val core = PrivatorCoreAV.instance!! as PrivatorCoreAV
            core.networkLogger?.onMessageReceived("com.privator.core_av", event)
            core.networkLogger?.onMessageReceived("com.privator.core_av", core.gson.toJson(args))
            onEvent()
        } catch (t: Throwable) {
            SocketHelper.logEventError(event, t, null, args)
            onError?.invoke("Failed to handle $event")
        }
    }
}

/**
 * Calls [SocketConnection.onSocketConnected] when the socket fires "connect".
 */
internal class ConnectListener(event: String, onError: ((String) -> Unit)?, connection: SocketConnection<*, *>) :
    SocketStateListener(event, onError, connection::onSocketConnected)

/**
 * Calls [SocketConnection.onSocketReconnecting] when the socket fires "reconnecting".
 */
internal class ReconnectingListener(event: String, onError: ((String) -> Unit)?, connection: SocketConnection<*, *>) :
    SocketStateListener(event, onError, connection::onSocketReconnecting)

/**
 * Calls [SocketConnection.onSocketDisconnected] when the socket fires "reconnect_failed", sent
 * once every reconnection attempt has failed.
 */
internal class ReconnectFailedListener(event: String, onError: ((String) -> Unit)?, connection: SocketConnection<*, *>) :
    SocketStateListener(event, onError, connection::onSocketDisconnected)
