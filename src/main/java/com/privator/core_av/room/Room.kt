/*
 * A room is the session where publishers and subscribers act on streams. Join and leave control
 * event delivery, create builds actors, and publish and subscribe put them to work. The bulk mute
 * calls address every actor of one kind. The companion Registry keeps one room per token, so
 * callers with equal tokens share an instance until it is left or destroyAll clears them.
 */
package com.privator.core_av.room

import com.privator.core_av.BaseUser
import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.room.impl.RoomImpl
import com.privator.core_av.subscriber.Subscriber

interface Room {

    val roomState: RoomState

    val roomInfo: RoomInfo?

    /**
     * Join the room to start receiving events
     */
    fun join()

    /**
     * Leave the room and stop receiving new events
     */
    fun leave()

    /**
     * Subscribe a stream
     */
    fun subscribe(subscriber: Subscriber)

    /**
     * Unsubscribe a stream
     */
    fun unsubscribe(subscriber: Subscriber)

    /**
     * Create a new publisher for the passed user
     */
    fun create(user: BaseUser): Publisher

    /**
     * Create a new subscriber for the passed stream
     */
    fun create(stream: Stream): Subscriber

    /**
     * Publish a stream in the room
     */
    fun publish(publisher: Publisher)

    /**
     * Unpublish a stream in the room
     */
    fun unpublish(publisher: Publisher)

    /**
     * Get all subscribers
     */
    fun getSubscribers(): List<Subscriber>

    /**
     * Get a publisher for a given stream
     */
    fun getPublisher(stream: Stream): Publisher?

    /**
     * Get all publishers
     */
    fun getPublishers(): List<Publisher>

    /**
     * Get all streams
     */
    fun getStreams(): List<Stream>

    /**
     * Get a subscriber for a given stream
     */
    fun getSubscriber(stream: Stream): Subscriber?

    /**
     * Get all stream actors
     */
    fun getAllActors(): List<RoomActor>?

    /**
     * Request to all subscribers to mute/unmute remote audio
     */
    fun muteAllSubscribersAudio(mute: Boolean = true)

    /**
     * Request to all subscribers to mute/unmute remote video
     */
    fun muteAllSubscribersVideo(mute: Boolean = true)

    /**
     * Request to all publishers to mute/unmute audio of streams to send to the server
     */
    fun muteAllPublishersAudio(mute: Boolean = true)

    /**
     * Request to all publishers to mute/unmute video of the stream to send to the server
     */
    fun muteAllPublishersVideo(mute: Boolean = true)

    /**
     * Request to all publishers and subscribers to mute/unmute audio
     * @param microphone true mutes the microphone false unmutes it, null maintain.
     * @param speaker true mutes speaker, false unmutes it, null maintain.
     */
    fun muteAudioAllActors(microphone: Boolean? = true, speaker: Boolean? = true)

    /**
     * Returns a Room so observer registration calls can be chained.
     */
    fun addRoomObserver(observer: RoomObserver): Room

    fun removeRoomObserver(observer: RoomObserver): Room

    companion object Registry {

        /**
         * Backing store of every room that get has created; only get and destroyAll change it.
         */
        private val mRooms: MutableList<RoomImpl> = mutableListOf()

        /**
         * Hands out the backing list itself, typed read-only, so it reflects rooms that are added
         * or cleared later.
         */
        val rooms: List<Room>
            get() = mRooms

        /**
         * Drops the stored rooms that were left (DISPOSED or FAILED), then returns the first
         * stored room whose token equals the given one. Otherwise it builds a RoomImpl, stores it
         * and returns it, so a second call with an equal RoomToken yields the same room until it
         * is left.
         */
        operator fun get(token: RoomToken): Room {
            mRooms.removeAll { it.roomState == RoomState.DISPOSED || it.roomState == RoomState.FAILED }
            return mRooms.firstOrNull { it.token == token }
                ?: RoomImpl(token).apply { mRooms.add(this) }
        }

        /**
         * Leaves every stored room before emptying the list, so a later get with the same token
         * builds a fresh room.
         */
        fun destroyAll() {
            mRooms.forEach { it.leave() }
            mRooms.clear()
        }
    }
}
