/*
 * Notified with the affected Stream whenever one is added or removed.
 */
package com.privator.core_av.connection.listeners

import com.privator.core_av.Stream

interface StreamEventListener {
    fun onStreamRemoved(stream : Stream)
    fun onStreamAdded(stream: Stream)
}
