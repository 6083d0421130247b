/*
 * Wraps a fixed message, so invoking this object hands that message to onError.
 */
package com.privator.core_av.socket.listeners

internal class ErrorMessageLambda(private val message: String, private val channel: LicodeChannel, private val onError: (String) -> Unit) : () -> Unit {

    override fun invoke() {
        onError.invoke(message)
    }
}
