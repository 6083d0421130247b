package com.privator.android_common.logging

/**
 * Receives the library's socket traffic: connects, messages sent and received, errors and
 * disconnects, each with the library's tag.
 */
interface NetworkLogger {
    fun onConnected(tag: String, url: String)

    fun onMessageReceived(tag: String, response: String)

    fun onMessageSent(tag: String, request: String)

    fun onError(tag: String, reason: String)

    fun onDisconnected(tag: String)
}
