/*
 * A CapturerException subtype with only a message, distinguishable by type.
 */
package com.privator.core_av.capturer

class CapturerStartException(message: String?) : CapturerException(message)
