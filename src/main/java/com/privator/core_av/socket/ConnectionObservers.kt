/*
 * Broadcasts each connection event to every registered observer, running the loop through
 * executeOnMainThread with the core executor. It is itself a ConnectionObserver, so a
 * SocketConnection can call a single method on it and reach all listeners at once.
 */
package com.privator.core_av.socket

import com.privator.core_av.logging.executeOnMainThread
import com.privator.core_av.util.AbstractObservable

/**
 * ConnectionObservers<br></br>
 *
 * @suppress Class holding all the observers related to the connection and notifying them through the core executor.
 */
open class ConnectionObservers<T : ConnectionObserver> : AbstractObservable<T>(), ConnectionObserver {

    override fun onReconnecting() {
        executeOnMainThread(coreAV.executor) {
            for (observer in observers) observer.onReconnecting()
        }
    }

    override fun onConnected() {
        executeOnMainThread(coreAV.executor) {
            for (observer in observers) observer.onConnected()
        }
    }

    override fun onDisconnected() {
        executeOnMainThread(coreAV.executor) {
            for (observer in observers) observer.onDisconnected()
        }
    }

}
