/*
 * Holds one message and delivers it to onError each time it is invoked.
 */
package com.privator.core_av.socket.listeners

internal class ErrorMessageLambdaAlt(private val message: String, private val channel: LicodeChannel, private val onError: (String) -> Unit) : () -> Unit {

    override fun invoke() {
        onError.invoke(message)
    }
}
