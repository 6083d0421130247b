/*
 * Base for signaling payloads; each subclass supplies its own type tag.
 */
package com.privator.core_av.networking.models

abstract class AbstractSignalingMessage {
    abstract var type: String
}
