/*
 * Payload carrying only a caller-chosen type string and nothing else.
 */
package com.privator.core_av.networking.models

data class ManyToManySignalingMessage(override var type: String) : AbstractSignalingMessage()
