package com.privator.core_av.room

import com.privator.core_av.BaseUser
import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.room.impl.RoomImpl
import com.privator.core_av.subscriber.Subscriber

/**
 * Interface definition for a room.
 */
interface Room {

    /**
     * Get the state of this room
     *
     * @return see @[RoomState]
     */
    fun getRoomState(): RoomState

    /**
     * Get all actors in this room
     *
     * @return list of @[[RoomActor]]
     */
    fun getAllActors(): List<RoomActor>?

    /**
     * Get the room info
     *
     * @return [RoomInfo]
     */
    fun getRoomInfo(): RoomInfo?

    /**
     * Add a RoomObserver
     *
     * @param observer a [RoomObserver]
     */
    fun addRoomObserver(observer: RoomObserver): Room

    /**
     * Remove a RoomObserver
     *
     * @param observer a [RoomObserver]
     */
    fun removeRoomObserver(observer: RoomObserver): Room

    /**
     * Mute the [Stream] audio of all subscribers in the room
     *
     * @param mute indicates what muting action to perform true if mute, false if unmute
     */
    fun muteAllSubscribersAudio(mute: Boolean = true)

    /**
     * Mute the [Stream] video of all subscribers in the room
     *
     * @param mute indicates what muting action to perform true if mute, false if unmute
     */
    fun muteAllSubscribersVideo(mute: Boolean = true)

    /**
     * Mute the [Stream] audio of all publishers in the room
     *
     * @param mute indicates what muting action to perform true if mute, false if unmute
     */
    fun muteAllPublishersAudio(mute: Boolean = true)

    /**
     * Mute the [Stream] video of all the publishers in the room
     *
     * @param mute indicates what muting action to perform to the true if mute, false if unmute
     */
    fun muteAllPublishersVideo(mute: Boolean = true)

    /**
     * Mute all the actors participants audio
     *
     * @param microphone the muting action for the microphone
     * @param speaker the muting action for the speaker
     */
    fun muteAudioAllActors(microphone: Boolean? = true, speaker: Boolean? = true)

    /**
     * Join the room
     */
    fun join()

    /**
     * Leave the room
     */
    fun leave()

    /**
     * Subscribe to a published stream
     *
     * @param subscriber the [Subscriber] used to create a new subscription
     */
    fun subscribe(subscriber: Subscriber)

    /**
     * Unsubscribe from a published stream
     *
     * @param subscriber the [Subscriber] to unsubscribe
     */
    fun unsubscribe(subscriber: Subscriber)

    /**
     * Get a list of [Subscriber]
     *
     * @return the [Subscriber] list
     */
    fun getSubscribers(): List<Subscriber>

    /**
     * Create a [Publisher] used to publish your own stream in the room
     *
     * @param user the [BaseUser]
     * @return the [Publisher]
     */
    fun create(user: BaseUser): Publisher

    /**
     * Publish a room [Publisher]
     *
     * @param publisher the [Publisher]
     */
    fun publish(publisher: Publisher)

    /**
     * Unpublish a room [Publisher]
     *
     * @param publisher the [Publisher]
     */
    fun unpublish(publisher: Publisher)

    /**
     * Get all active publishers in the room
     *
     * @return the [Publisher] list
     */
    fun getPublishers(): List<Publisher>

    /**
     * Create a [Subscriber] used to subscribe to a [Stream] in the room
     *
     * @param stream the [Stream]
     * @return the [Subscriber]
     */
    fun create(stream: Stream): Subscriber

    /**
     * Get the subscribers of a specific [Stream]
     *
     * @param stream the [Stream] requested
     * @return the [Subscriber]
     */
    fun getSubscriber(stream: Stream): Subscriber?

    /**
     * Get all active publishers streams in the room
     *
     * @return the [Stream] list
     */
    fun getStreams(): List<Stream>

    /**
     * Get the publisher of a specific [Stream]
     *
     * @param stream the [Stream] requested
     * @return the [Publisher]
     */
    fun getPublisher(stream: Stream): Publisher?

    companion object Registry {

        /**
         * Get a room instance
         *
         * @param token the [RoomToken] of this room
         */
        fun get(token: RoomToken): Room {
            // Every call builds a new room and registers it, even for a token already used, so
            // repeated calls with the same token give distinct rooms that are all kept.
            val room = RoomImpl(token)
            // The registry holds a strong reference to each room until destroyAll runs, so rooms
            // obtained here are never dropped by the registry on their own.
            rooms.add(room)
            return room
        }

        /**
         * Destroy all rooms
         */
        fun destroyAll() {
            // Each room is asked to leave before the list is emptied; if leave throws, the clear
            // below is skipped and the remaining rooms stay registered.
            for (room in rooms) {
                room.leave()
            }
            // After clearing, later calls to destroyAll do nothing until new rooms are obtained
            // through get.
            rooms.clear()
        }

        // This list is a plain mutable list with no locking, so get and destroyAll called from
        // different threads at once can interleave unsafely; a room calling get during its own
        // leave would change the list while it is being iterated.
        private val rooms = mutableListOf<RoomImpl>()
    }
}
