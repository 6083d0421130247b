/*
 * Error carrying a message, constructible only from within this module.
 */
package com.privator.core_av.socket

class ConnectionException internal constructor(message: String) : Throwable(message)
