/*
 * Room event callbacks. They cover remote streams joining, leaving or updating; local publishers
 * and subscribers being added, removed or updated; any actor's stream update; and entering,
 * exiting, reconnecting, state changes and errors. Implementations must supply every method, since
 * none has a default body.
 */
package com.privator.core_av.room

import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.subscriber.Subscriber

interface RoomObserver {

    fun onRemotePublisherJoined(stream: Stream)

    fun onRemotePublisherLeft(stream: Stream)

    fun onRemotePublisherUpdateStream(stream: Stream)

    fun onLocalPublisherJoined(publisher: Publisher)

    fun onLocalPublisherRemoved(publisher: Publisher)

    fun onLocalSubscriberJoined(subscriber: Subscriber)

    fun onLocalPublisherUpdateStream(publisher: Publisher)

    fun onRoomActorUpdateStream(roomActor: RoomActor)

    fun onLocalSubscriberRemoved(subscriber: Subscriber)

    fun onLocalSubscriberUpdateStream(subscriber: Subscriber)

    fun onRoomEnter()

    fun onRoomExit()

    fun onRoomReconnecting()

    fun onRoomStateChanged(state: RoomState)

    fun onRoomError(reason: String)
}
