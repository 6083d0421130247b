/*
 * Callbacks for connection lifecycle changes, implemented by listeners and by the
 * ConnectionObservers broadcaster.
 */
package com.privator.core_av.socket

interface ConnectionObserver {

    /**
     * Method called when reconnection occurred
     */
    fun onReconnecting()

    /**
     * Method called when the connection is established
     */
    fun onConnected()

    /**
     * Method called when disconnection occurred
     */
    fun onDisconnected()
}
