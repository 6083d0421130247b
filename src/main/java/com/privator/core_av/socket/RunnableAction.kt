/*
 * Adapts a Kotlin lambda to Runnable so it can be posted to a handler.
 */
package com.privator.core_av.socket

internal class RunnableAction(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}
