/*
 * Lifecycle operations; subscribe returns the Subscriber it acts on.
 */
package com.privator.core_av.subscriber

/** Subscriber operations */
interface SubscriberOperations {
    fun subscribe(): Subscriber
    fun unsubscribe()
    fun dispose()
}
