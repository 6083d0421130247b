/*
 * Each RoomObserver callback wraps a loop over the inherited observers list in a task for
 * ExecutorRunner.execute and forwards its arguments unchanged. The list is read when the task
 * runs, not when the event is raised. So an observer added or removed in between changes who
 * receives events that were already posted.
 */
package com.privator.core_av.room

import com.privator.core_av.Stream
import com.privator.core_av.util.AbstractObservable as Observable
import com.privator.core_av.logging.ExecutorRunner
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.subscriber.Subscriber

/**
 * Relays room events to all registered observers, so several listeners can share one RoomObserver
 * slot. Every callback is posted through coreAV.executor to the main thread, not run on the
 * thread that raised the event.
 */
class RoomObservable : Observable<RoomObserver>(), RoomObserver {
    /**
     * The posted lambda captures the Stream argument, so every observer receives the same
     * instance.
     */
    override fun onRemotePublisherJoined(stream: Stream) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onRemotePublisherJoined(stream) } }
    }

    override fun onRemotePublisherUpdateStream(stream: Stream) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onRemotePublisherUpdateStream(stream) } }
    }

    /**
     * If no observer is registered when the task runs, forEach does nothing and the event is
     * dropped; it is not kept for observers registered later.
     */
    override fun onRemotePublisherLeft(stream: Stream) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onRemotePublisherLeft(stream) } }
    }

    override fun onLocalPublisherJoined(publisher: Publisher) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onLocalPublisherJoined(publisher) } }
    }

    override fun onLocalPublisherRemoved(publisher: Publisher) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onLocalPublisherRemoved(publisher) } }
    }

    override fun onLocalPublisherUpdateStream(publisher: Publisher) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onLocalPublisherUpdateStream(publisher) } }
    }

    override fun onRoomActorUpdateStream(roomActor: RoomActor) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onRoomActorUpdateStream(roomActor) } }
    }

    override fun onLocalSubscriberJoined(subscriber: Subscriber) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onLocalSubscriberJoined(subscriber) } }
    }

    override fun onLocalSubscriberUpdateStream(subscriber: Subscriber) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onLocalSubscriberUpdateStream(subscriber) } }
    }

    override fun onLocalSubscriberRemoved(subscriber: Subscriber) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onLocalSubscriberRemoved(subscriber) } }
    }

    /**
     * Enter, exit and reconnecting carry no payload, so observers learn only that the event
     * happened.
     */
    override fun onRoomEnter() {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onRoomEnter() } }
    }

    override fun onRoomExit() {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onRoomExit() } }
    }

    override fun onRoomReconnecting() {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onRoomReconnecting() } }
    }

    /**
     * The state value is captured at call time. Observers see the state that was passed in, even
     * if the room has moved on before the task runs.
     */
    override fun onRoomStateChanged(state: RoomState) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onRoomStateChanged(state) } }
    }

    /**
     * Only the reason text is relayed; no exception or room reference travels with the error.
     */
    override fun onRoomError(reason: String) {
        ExecutorRunner.execute(coreAV.executor) { observers.forEach { it.onRoomError(reason) } }
    }
}
