package com.privator.core_av.capturer

/**
 * Capturer exception
 *
 * @param message the message
 */
open class CapturerException(message: String?) : Throwable(message)
