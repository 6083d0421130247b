/*
 * Carries only a message type string, with no other payload fields.
 */
package com.privator.core_av.networking.internal.models

internal data class ManyToManyHandshakeMessage(override var type: String) : AbstractHandshakeMessage()
