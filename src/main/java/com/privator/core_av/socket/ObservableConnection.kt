/*
 * Contract for a connection whose lifecycle state can be read and whose events are fanned out to
 * observers. The type parameters tie the observer kind F to the container T that broadcasts to all
 * of them, so an implementation notifies one observers object per event.
 */
package com.privator.core_av.socket

interface ObservableConnection<F : ConnectionObserver, T : ConnectionObservers<F>> {

    var state: ConnectionState

    /**
     * Data related to Observers to send notifications
     */
    var observers: T


    /**
     * Performs a connection to the given url with the registered [ConnectionObserver].
     */
    fun connect()

    /**
     * Performs a disconnection to the given url with the registered [ConnectionObserver].
     */
    fun disconnect()

    /**
     * Adds a [ConnectionObserver] to listen to connection events.
     *
     * @param observer the connection observer to register.
     */
    fun addObserver(observer: F)

    /**
     * Removes a [ConnectionObserver] from the ones listening.
     *
     * @param observer the connection observer to unregister.
     */
    fun removeObserver(observer: F)


}
