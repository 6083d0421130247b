package com.privator.core_av.room

import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.subscriber.Subscriber

/**
 * Interface definition for a room observer. Implement this interface in order to receive room related events
 *
 */
interface RoomObserver {

    /**
     * Called when a remote publisher has joined
     *
     * @param stream the [Stream]
     */
    fun onRemotePublisherJoined(stream: Stream)

    /**
     * Called when a remote publisher has left
     *
     * @param stream the [Stream]
     */
    fun onRemotePublisherLeft(stream: Stream)

    /**
     * Called when a remote publisher stream state has changed
     */
    fun onRemotePublisherUpdateStream(stream: Stream)

    /**
     * Called when the local [Publisher] joined the room. This event is triggered
     * only when you <b>create</b> and publish a local [Publisher]
     *
     * @param publisher the [Publisher]
     */
    fun onLocalPublisherJoined(publisher: Publisher)

    /**
     * Called when the local [Publisher] has left the room. This event is triggered
     * only when you <b>remove</b> and unpublish a local [Publisher]
     *
     * @param publisher the [Publisher]
     */
    fun onLocalPublisherRemoved(publisher: Publisher)

    /**
     * Called when the local [Subscriber] joined the room. This event is triggered
     * only when you <b>subscribe</b> a room [Stream] previously published by a remote [Publisher]
     *
     * @param subscriber the [Subscriber]
     */
    fun onLocalSubscriberJoined(subscriber: Subscriber)

    /**
     * Called when the local [Subscriber] has left the room.. This event is triggered
     * only when you <b>unsubscribe</b> a room [Stream] previously subscribe by a remote [Publisher]
     * @param subscriber the [Subscriber]
     */
    fun onLocalSubscriberRemoved(subscriber: Subscriber)

    /**
     * Called when a local subscriber stream state has changed
     *
     * @param subscriber the subscriber that changed the stream state
     */
    fun onLocalSubscriberUpdateStream(subscriber: Subscriber)

    /**
     * Called when the participant joined the room
     */
    fun onRoomEnter()

    /**
     * Called when the participant left the room
     */
    fun onRoomExit()

    /**
     * Called when room state has changed
     */
    fun onRoomStateChanged(state: RoomState)

    /**
     * Called when the participant is reconnecting to the room
     */
    fun onRoomReconnecting()

    /**
     * Called when room internal error occurred
     */
    fun onRoomError(reason: String)
}
