/*
 * Throwable subclass for subscriber errors that carries only a message string.
 */
package com.privator.core_av.subscriber.exceptions

class SubscriberException(message: String): Throwable(message)
