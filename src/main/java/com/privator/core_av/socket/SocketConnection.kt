/*
 * Owns a socket.io client built from the subclass's url, query, path and retry count, and maps its
 * events to state changes and observer notifications. Subclasses register listeners and then call
 * connect. Socket events reach the onSocket methods, which set state before notifying observers.
 * State guards make connect do nothing unless the connection is disconnected, and collapse
 * repeated reconnecting events into one notification.
 */
package com.privator.core_av.socket

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.utils.logging.CoreLogger
import io.socket.client.IO
import io.socket.client.Socket

/**
 * SocketConnection<br></br>
 *
 * @suppress Abstraction layer to handle network connection and disconnection. Registers listeners to related events, and
 * calls corresponding observers when the network behaviour occurs.
 */
abstract class SocketConnection<T : ConnectionObserver, F : ConnectionObservers<T>> :
    ObservableConnection<T, F> {

    protected val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

    /**
     * Main-thread handler used by runOnMainThread.
     */
    private var handler = coreAV.mainThread

    override var state: ConnectionState = ConnectionState.DISCONNECTED

    private val logTag = javaClass.name

    abstract val query: String

    abstract val path: String?

    /**
     * The url of the server to connect
     */
    abstract val url: String

    /**
     * Retrieves the reconnection attempts for the current socket.
     */
    abstract val reconnectionAttempts: Int

    /**
     * Built on the first access of socket, so the abstract properties must already return their
     * final values by then. Retries wait 2000 ms, and the core HTTP stack serves both polling and
     * websocket transports.
     */
    private val _socket by lazy {
        val options = IO.Options().apply {
            reconnection = true
            reconnectionAttempts = this@SocketConnection.reconnectionAttempts
            query = this@SocketConnection.query
            path = this@SocketConnection.path
            reconnectionDelay = 2000L
            callFactory = coreAV.httpStack
            webSocketFactory = coreAV.httpStack
        }
        IO.socket(url, options)
    }

    /**
     * An assigned socket takes precedence. While the field is null, the lazily built socket is
     * returned.
     */
    var socket: Socket? = null
        get() {
            return field ?: _socket
        }


    /**
     * Registers the listeners for the socket events.
     */
    open fun registerListeners() {
        // Each handler is given this connection so it can call back into it. The disconnect
        // handler calls onSocketDisconnected only when the server ended the connection.
        socket?.apply {
            on("reconnect_failed", ReconnectFailedListener("reconnect_failed", null, this@SocketConnection))
            on("connect", ConnectListener("connect", null, this@SocketConnection))
            on("reconnecting", ReconnectingListener("reconnecting", null, this@SocketConnection))
            on("disconnect", DisconnectListener("disconnect", null, this@SocketConnection))
        }
    }

    /**
     * Method called when the socket is connected
     */
    open fun onSocketConnected() {
        state = ConnectionState.CONNECTED
        coreAV.logger?.debug(CoreLogger.ROOM, logTag, "Connected with ${socket?.id()}")
        observers.onConnected()
    }

    /**
     * Method called when reconnection occurred
     */
    open fun onSocketReconnecting() {
        // Repeated reconnecting events notify observers only once, until another state replaces
        // RECONNECTING.
        if (state == ConnectionState.RECONNECTING) return
        state = ConnectionState.RECONNECTING
        observers.onReconnecting()
        coreAV.logger?.debug(CoreLogger.ROOM, logTag, "Reconnection occurring for ${socket?.id()}")
    }

    /**
     * Method called when disconnection occurred
     */
    open fun onSocketDisconnected() {
        state = ConnectionState.DISCONNECTED
        observers.onDisconnected()
        coreAV.logger?.debug(CoreLogger.ROOM, logTag, "Disconnection occurred for ${socket?.id()}")
    }

    /**
     * Performs a connection to the given url with the registered [ConnectionObserver].
     */
    override fun connect() {
        // Calls made while connecting, connected or reconnecting are ignored. disconnect resets
        // state so that connect can run again.
        if (state != ConnectionState.DISCONNECTED) return
        state = ConnectionState.CONNECTING
        coreAV.networkLogger?.onConnected("com.privator.core_av", url)
        socket?.connect()
        coreAV.logger?.debug(CoreLogger.ROOM, message = "Request connection for ${socket?.id()} on ${javaClass.name}")
    }

    /**
     * Performs a disconnection to the given url with the registered [ConnectionObserver].
     */
    override fun disconnect() {
        socket?.disconnect()
        coreAV.logger?.debug(CoreLogger.ROOM, message = "Request disconnection for ${socket?.id()} on ${javaClass.name}")
        coreAV.networkLogger?.onDisconnected("com.privator.core_av")
        // State is reset here without notifying observers. Observers learn of a disconnection only
        // through onSocketDisconnected.
        state = ConnectionState.DISCONNECTED
    }

    /**
     * Performs the provided function [action] on main thread.
     *
     * @param action the function to execute on main thread
     */
    fun runOnMainThread(action: () -> Unit) {
        // The lambda is wrapped in a RunnableAction because Handler.post takes a Runnable.
        handler.post(RunnableAction(action))
    }

}
