package com.privator.core_av.publisher

import com.privator.core_av.util.AbstractObservable as Observable
import com.privator.core_av.logging.ExecutorRunner

/**
 * Fans each publisher event out to every registered observer, so it can be registered itself as a
 * single observer. Each dispatch is posted through coreAV.executor to the main thread rather than
 * run on the caller's thread.
 */
open class PublisherObservable : Observable<PublisherObserver>(), PublisherObserver {
    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onLocalPublisherStateChanged(publisher, state) } }
    }

    override fun onLocalPublisherAdded(publisher: Publisher) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onLocalPublisherAdded(publisher) } }
    }

    override fun onLocalPublisherError(publisher: Publisher, reason: String) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onLocalPublisherError(publisher, reason) } }
    }

    override fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onLocalPublisherAudioMuted(publisher, muted) } }
    }

    override fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onLocalPublisherVideoMuted(publisher, muted) } }
    }
}
