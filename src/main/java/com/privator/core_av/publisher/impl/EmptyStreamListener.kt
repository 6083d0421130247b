/*
 * No-op StreamEventListener for places that require a listener but need no handling of stream
 * additions or removals.
 */
package com.privator.core_av.publisher.impl

import com.privator.core_av.Stream
import com.privator.core_av.connection.listeners.StreamEventListener

/**
 * Stream listener that ignores all events.
 */
class EmptyStreamListener : StreamEventListener {

    override fun onStreamRemoved(stream: Stream) {}

    override fun onStreamAdded(stream: Stream) {}
}
