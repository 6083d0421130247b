/*
 * Holds an optional, reassignable delegate for connection, message, error and disconnect events,
 * next to tagless methods that take the same event data.
 */
package com.privator.core_av.utils

open class NetworkLogger(var delegate: Delegate? = null) {

  /**
   * Each delegate callback takes a tag first; the outer methods have no tag parameter.
   */
  interface Delegate {
    fun onConnected(tag: String, url: String)

    fun onMessageReceived(tag: String, response: String)

    fun onMessageSent(tag: String, request: String)

    fun onError(tag: String, reason: String)

    fun onDisconnected(tag: String)
  }

  private val TAG = "com.privator.core_av"

  // The callbacks below are intentionally no-ops; the delegate is not notified.
  fun onConnected(url: String) {
  }

  fun onMessageReceived(response: String) {
  }

  fun onMessageSent(request: String) {
  }

  fun onError(reason: String) {
  }

  fun onDisconnected() {
  }
}
