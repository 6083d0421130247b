/*
 * Recording failure carrying a message; it extends Throwable directly, so catch blocks for
 * Exception miss it.
 */
package com.privator.core_av.publisher

class RecordingException(message: String) : Throwable(message)
