package com.privator.core_av.subscriber

import com.privator.core_av.util.AbstractObservable as Observable
import com.privator.core_av.logging.ExecutorRunner

/**
 * Forwards local subscriber events to every registered observer on the main thread, through the core executor.
 */
internal class SubscriberObservable : Observable<SubscriberObserver>(), SubscriberObserver {

    override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean) {
        // Each event is posted through the core executor to the main thread rather than run on the
        // caller's thread, so observers always receive it there and in the order it was posted.
        ExecutorRunner.execute(coreAV.executor) {
            // The snapshot of observers is taken when the task runs, not when the event fired.
            observers.forEach { it.onLocalSubscriberVideoMuted(subscriber, muted) }
        }
    }

    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) {
        ExecutorRunner.execute(coreAV.executor) {
            observers.forEach { it.onLocalSubscriberAudioMuted(subscriber, muted) }
        }
    }

    override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) {
        ExecutorRunner.execute(coreAV.executor) {
            observers.forEach { it.onLocalSubscriberStartedScreenSharing(subscriber, started) }
        }
    }

    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) {
        ExecutorRunner.execute(coreAV.executor) {
            observers.forEach { it.onLocalSubscriberStateChanged(subscriber, state) }
        }
    }

    override fun onLocalSubscriberError(subscriber: Subscriber, reason: String) {
        ExecutorRunner.execute(coreAV.executor) {
            observers.forEach { it.onLocalSubscriberError(subscriber, reason) }
        }
    }

    /**
     * The added notification goes through the same executor, so it stays ordered with the state
     * and mute events for that subscriber.
     */
    override fun onLocalSubscriberAdded(subscriber: Subscriber) {
        ExecutorRunner.execute(coreAV.executor) {
            observers.forEach { it.onLocalSubscriberAdded(subscriber) }
        }
    }
}
