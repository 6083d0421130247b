package com.privator.core_av.room.impl

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.BaseUser
import com.privator.core_av.Stream
import com.privator.core_av.socket.listeners.LicodeChannelEvents
import com.privator.core_av.socket.listeners.LicodeChannel
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.publisher.impl.DefaultPublisher
import com.privator.core_av.publisher.impl.PublisherInternal
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomActor
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomObservable
import com.privator.core_av.room.RoomObserver
import com.privator.core_av.room.RoomState
import com.privator.core_av.room.RoomToken
import com.privator.core_av.room.channel.RoomChannelHandler
import com.privator.core_av.room.exceptions.RoomException
import com.privator.core_av.room.exceptions.RoomTokenException
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.subscriber.impl.SubscriberImpl
import com.privator.core_av.subscriber.impl.SubscriberInternal
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.utils.logging.InternalStatsLogger

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap

/**
 * This class represents the room, a list of streams can be retrieved by this class, in
 * this class the streams received by Licode are added as streams, as Publishers or subscribers(if subscribed to the stream).
 *
 * This class also controls if some actions can be performed or not, like publish or subscribe, and disposes the room and its Licode connection.
 */
class RoomImpl(internal val token: RoomToken) : Room, SubscriberObserver, PublisherObserver {

    override var roomState = RoomState.DISCONNECTED
    override var roomInfo: RoomInfo? = null
    internal var streams: LinkedHashMap<String, Stream> = linkedMapOf()
    internal var publishers: LinkedHashMap<String, PublisherInternal> = linkedMapOf()
    internal var subscribers: LinkedHashMap<String, SubscriberInternal> = linkedMapOf()
    @Transient
    internal var roomObservable = RoomObservable()
    @Transient
    internal var licodeChannel: LicodeChannel = LicodeChannel(token)
    @Transient
    private val coreAV: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
    private var muteAllSubscribersAudio = false
    private var muteAllSubscribersVideo = false
    private var muteAllPublishersAudio = false
    private var muteAllPublishersVideo = false

    @Transient
    internal val listener: LicodeChannelEvents = RoomChannelHandler(this)

    /**
     * Remove a remote stream, by deleting the local publisher/subscriber
     * associated with it.
     * @param id id of the stream to be removed
     */
    internal fun removeRemoteStream(id: String?) {
        // A stream is matched first to a local subscriber, then to a local publisher; only when
        // neither exists is it reported as a remote publisher leaving.
        streams[id]?.let { stream ->
            getSubscriber(stream)?.let { subscriber ->
                coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "Local subscriber got removed from remote")
                coreAV.logger?.debug(CoreLogger.SUBSCRIBER, message = "local subscriber=$subscriber removed from remote ")
                // unsubscribe removes the subscriber from the map too, so the following remove is
                // a no-op in the normal path but still covers the empty-map early return in
                // unsubscribe.
                unsubscribe(subscriber)
                subscribers.remove(subscriber.id)
                roomObservable.onLocalSubscriberRemoved(subscriber)
            } ?: getPublisher(stream)?.let { publisher ->
                coreAV.logger?.info(CoreLogger.PUBLISHER, message = "Local publisher got removed from remote")
                coreAV.logger?.debug(CoreLogger.PUBLISHER, message = "local publisher=$publisher removed from remote ")
                // unpublish removes the publisher and its stream from the maps and reports
                // onLocalPublisherRemoved.
                unpublish(publisher)
            } ?: roomObservable.onRemotePublisherLeft(stream)
        }
    }

    /**
     * Adds a room observer
     * @param observer
     */
    override fun addRoomObserver(observer: RoomObserver): Room {
        roomObservable.addObserver(observer)
        return this
    }

    /**
     * Removes the RoomObserver
     * @param observer
     */
    override fun removeRoomObserver(observer: RoomObserver): Room {
        roomObservable.removeObserver(observer)
        return this
    }

    /**
     * Joins the Room
     */
    override fun join() {
        coreAV.logger?.info(CoreLogger.ROOM, message = "requested to join room")
        coreAV.logger?.debug(CoreLogger.ROOM, message = "joining room $this")
        // A room can be joined only from DISCONNECTED; once left it ends in DISPOSED and cannot be
        // joined again.
        if (roomState != RoomState.DISCONNECTED) throw RoomTokenException("You have already joined this room!")
        coreAV.logger?.info(CoreLogger.ROOM, message = "connecting...")
        roomState = RoomState.CONNECTING
        roomObservable.onRoomStateChanged(RoomState.CONNECTING)
        // The listener is registered before the token is sent so no Licode event produced by the
        // connection is lost.
        licodeChannel.subscribe(listener)
        licodeChannel.sendToken()
    }

    /**
     * Leaves the Room
     */
    override fun leave() {
        // FAILED and DISPOSED are terminal and DISPOSING is in progress; any other state,
        // including DISCONNECTED, starts disposal.
        when (roomState) {
            RoomState.FAILED,
            RoomState.DISPOSED -> coreAV.logger?.warn(CoreLogger.ROOM, message = "already left")
            RoomState.DISPOSING -> coreAV.logger?.warn(CoreLogger.ROOM, message = "already leaving")
            else -> {
                coreAV.logger?.info(CoreLogger.ROOM, message = "requested to leave")
                coreAV.logger?.debug(CoreLogger.ROOM, message = "leaving room $this")
                roomState = RoomState.DISPOSING
                roomObservable.onRoomStateChanged(roomState)
                // The exit callback and observer removal happen inside the action, after the
                // DISPOSED state has been broadcast; otherwise observers would miss it.
                disposeRoom(RoomState.DISPOSED, {
                    roomObservable.onRoomExit()
                    roomObservable.removeAllObservers()
                    coreAV.logger?.info(CoreLogger.ROOM, message = "room disposed")
                })
            }
        }
    }

    /**
     * Perform the room disposing procedures.
     */
    internal fun disposeRoom(state: RoomState, action: () -> Unit, isRetry: Boolean = false) {
        // Disposal runs at most once; a second call after reaching DISPOSED or FAILED returns
        // without touching state or running the action.
        if (roomState == RoomState.DISPOSED || roomState == RoomState.FAILED) {
            coreAV.logger?.warn(CoreLogger.ROOM, message = "already disposed")
            return
        }
        coreAV.logger?.info(CoreLogger.ROOM, message = "room disposing...")
        // While reconnecting, the streams, the Licode observers and the connection are kept, so
        // only the state change and the action run.
        if (!isRetry) {
            //--- Clean-up (over a copy: unpublishing a local publisher drops its stream)
            streams.keys.toList().forEach { key ->
                removeRemoteStream(key)
            }
            streams.clear()

            // Observers are detached before disconnecting so that callbacks fired by the
            // disconnect do not reach this room while it is being disposed.
            licodeChannel.observers.removeAllObservers()
            licodeChannel.disconnect()

            InternalStatsLogger.destroy()
        }

        // The state is set before the action runs, so observers see the final state before
        // onRoomExit and before they are all removed.
        roomState = state
        roomObservable.onRoomStateChanged(roomState)
        action()
    }

    /**
     * Creates a Publisher to further be added to the room
     * @param user user participating to the room
     * @return Publisher
     */
    override fun create(user: BaseUser): Publisher {
        return DefaultPublisher(user, licodeChannel)
    }

    /**
     * Creates a Subscriber to the stream, that can be further added to the Room
     */
    override fun create(stream: Stream): Subscriber {
        return SubscriberImpl(stream, roomInfo, licodeChannel)
    }

    /**
     * If there is no same subscriber already added to the Room, and there is a stream associated to the subscriber
     * It adds the subscriber to the Room
     * @param subscriber Subscriber
     */
    override fun subscribe(subscriber: Subscriber) {
        if (subscriber.state != SubscriberState.UN_SUBSCRIBED) throw RoomException("This subscriber was already used!")
        val streamId = subscriber.stream.streamId
        if (streamId.isBlank()) throw RoomException("Error while trying to add a new subscriber.\nThe streamId was blank!")

        // Only the first subscriber on the same stream is checked; an earlier subscriber that is
        // back to UN_SUBSCRIBED does not block a new one.
        if (subscribers.entries.firstOrNull { it.value.stream.streamId == streamId }?.value?.let { it.state != SubscriberState.UN_SUBSCRIBED } == true)
            throw RoomException("Error while trying to add a new subscriber.\nThis stream already has a subscriber!")

        // Subscribing to a stream owned by one of this room's publishers is rejected.
        if (publishers.values.any { it.stream?.streamId == streamId })
            throw RoomException("Error while trying subscribe.\nYou can not subscribe to your own stream!")

        if (subscriber !is SubscriberInternal)
            throw RoomException("The subscriber does not extend SubscriberInternal interface!")

        // A stream that has left the room is reported through onRoomError instead of an exception,
        // because it can vanish between listing and subscribing.
        if (!streams.containsKey(streamId)) {
            roomObservable.onRoomError("Tried to subscribe to a stream that does not exist anymore!")
            return
        }

        coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "User requested to subscribe")
        // The subscriber is stored before subscribe() so callbacks such as onLocalSubscriberAdded
        // or an error already find it in the map.
        subscribers[subscriber.id] = subscriber
        (subscriber.addSubscribeObserver(this) as SubscriberInternal).subscribe()
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, message = "Added subscriber $subscriber")
    }

    /**
     * If there are subscribers in the room it removes the subscriber from the list,
     * unsubscribes it and disposes it
     * @param subscriber Subscriber
     */
    override fun unsubscribe(subscriber: Subscriber) {
        coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "user requested to unsubscribe")
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, message = subscriber.toString())
        // With an empty map this returns before the type check, so a foreign Subscriber type
        // raises no exception here.
        if (subscribers.isEmpty()) {
            coreAV.logger?.error(CoreLogger.ROOM, message = "there are no subscribers in the list")
            return
        }
        if (subscriber !is SubscriberInternal) throw RoomException("The subscriber does not extend SubscriberInternal interface!")
        subscribers.remove(subscriber.id)
        subscriber.unsubscribe()
        subscriber.dispose()
        coreAV.logger?.info(CoreLogger.ROOM, message = "removed subscriber from room list")
        coreAV.logger?.debug(CoreLogger.ROOM, message = "removed $subscriber")
    }

    /**
     * Notify the local subscriber audio mute state
     * @param muted mute flag
     */
    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) {
        roomObservable.onLocalSubscriberUpdateStream(subscriber)
        roomObservable.onRoomActorUpdateStream(subscriber)
    }

    /**
     * Notify the local subscriber video mute state
     * @param muted mute flag
     */
    override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean) {
        roomObservable.onLocalSubscriberUpdateStream(subscriber)
        roomObservable.onRoomActorUpdateStream(subscriber)
    }

    /**
     * Notify the local subscriber screen sharing state
     * @param started flag
     */
    override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) {
        roomObservable.onLocalSubscriberUpdateStream(subscriber)
        roomObservable.onRoomActorUpdateStream(subscriber)
    }

    /**
     * Removes the local subscriber from the room list after an error
     * @param reason Cause of the error
     */
    override fun onLocalSubscriberError(subscriber: Subscriber, reason: String) {
        // On error the subscriber is only dropped from the map; it is neither unsubscribed nor
        // disposed here.
        subscribers.remove(subscriber.id)
    }

    /**
     * Notify the local subscriber added to the room
     */
    override fun onLocalSubscriberAdded(subscriber: Subscriber) {
        // Subscribers added after a mute-all call inherit the room-wide mute flags here, so muting
        // applies to later arrivals too.
        if (muteAllSubscribersAudio) {
            subscriber.disableAudio(true)
            subscriber.view?.disableAudioPlaying(true)
        }
        if (muteAllSubscribersVideo) {
            subscriber.disableVideo(true)
            subscriber.view?.disableVideoRendering(true)
        }
    }

    /**
     * Notify the local subscriber state change
     * @param state subscriber state
     */
    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) {
        if (state == SubscriberState.SUBSCRIBED) roomObservable.onLocalSubscriberJoined(subscriber)
    }

    /**
     * If there is no publisher previously set it allows to publish a stream
     * In order to republish it is necessary to unpublish the previous stream
     * @param publisher Publisher
     */
    override fun publish(publisher: Publisher) {
        coreAV.logger?.info(CoreLogger.ROOM, message = "user requested to publish")

        // The check compares nullable stream ids, so a new publisher without a stream matches any
        // existing publisher whose stream is also null.
        if (publishers.entries.firstOrNull { it.value.stream?.streamId == publisher.stream?.streamId }?.value?.let { it.state != PublisherState.UN_PUBLISHED } == true)
            throw RoomException("You need to unPublish the previous publisher set, there can only be one at a time!")

        if (publisher !is PublisherInternal)
            throw RoomException("The publisher does not extend PublisherInternal interface!")

        // The publisher is stored and observed before publish() so that onLocalPublisherAdded can
        // apply the mute-all flags.
        publishers[publisher.id] = publisher
        publisher.addPublisherObserver(this)
        // roomInfo must already be set, normally once the room is connected; publishing earlier
        // throws a NullPointerException.
        publisher.publish(roomInfo!!)

        coreAV.logger?.debug(CoreLogger.ROOM, message = "publisher added $publisher")
    }

    /**
     * If there is a publisher set in the room it unpublishes and disposes the given publisher
     */
    override fun unpublish(publisher: Publisher) {
        coreAV.logger?.info(CoreLogger.ROOM, message = "user requested to unpublish")
        coreAV.logger?.debug(CoreLogger.ROOM, message = "unpublish $publisher")
        if (publisher !is PublisherInternal) throw RoomException("The publisher does not extend PublisherInternal interface!")

        // The map check comes after the type check, so a foreign Publisher type throws even when
        // no publisher is set.
        if (publishers.isEmpty()) {
            coreAV.logger?.error(CoreLogger.ROOM, message = "there was no publisher set")
            return
        }

        publishers.remove(publisher.id)
        publisher.stream?.let { streams.remove(it.streamId) }
        publisher.unpublish()
        publisher.dispose()
        roomObservable.onLocalPublisherRemoved(publisher)
        coreAV.logger?.info(CoreLogger.ROOM, message = "remove publisher from room")
    }

    /**
     * Notify the local publisher established on the room
     */
    override fun onLocalPublisherAdded(publisher: Publisher) {
        // Publishers published after a mute-all call inherit the room-wide mute flags here.
        if (muteAllPublishersAudio) {
            publisher.disableAudio(true)
            publisher.view?.disableAudioPlaying(true)
        }
        if (muteAllPublishersVideo) {
            publisher.disableVideo(true)
            publisher.view?.disableVideoRendering(true)
        }
    }

    /**
     * Removes the local publisher from the room list after an error
     * @param reason Cause of the error
     */
    override fun onLocalPublisherError(publisher: Publisher, reason: String) {
        publishers.remove(publisher.id)
    }

    /**
     * Notify the local publisher audio mute state
     * @param muted mute flag
     */
    override fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean) {
        roomObservable.onLocalPublisherUpdateStream(publisher)
        roomObservable.onRoomActorUpdateStream(publisher)
    }

    /**
     * Notify the local publisher video mute state
     * @param muted mute flag
     */
    override fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean) {
        roomObservable.onLocalPublisherUpdateStream(publisher)
        roomObservable.onRoomActorUpdateStream(publisher)
    }

    /**
     * Notify the local publisher state change
     * @param state publisher state
     */
    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) {
    }

    /**
     * @return Subscribers added to the room
     */
    override fun getSubscribers(): List<Subscriber> {
        // Each getter returns an unmodifiable snapshot, so later room changes are not reflected
        // and callers cannot alter the maps.
        return Collections.unmodifiableList(subscribers.values.toList())
    }

    /**
     * @return Publisher associated to the stream if exist, null otherwise
     */
    override fun getPublisher(stream: Stream): Publisher? = publishers.entries.firstOrNull { it.value.stream?.streamId == stream.streamId }?.value

    /**
     * @return List of the publishers published by the user
     */
    override fun getPublishers(): List<Publisher> {
        return Collections.unmodifiableList(publishers.values.toList())
    }

    /**
     * @return List of the streams remote and local
     */
    override fun getStreams(): List<Stream> {
        return Collections.unmodifiableList(streams.values.toList())
    }

    /**
     * @return Subscriber associated to the stream if exist, null otherwise
     */
    override fun getSubscriber(stream: Stream): Subscriber? = subscribers.entries.firstOrNull { it.value.stream.streamId == stream.streamId }?.value

    /**
     * @return List of the published and subscriber added to the room
     */
    override fun getAllActors(): List<RoomActor>? {
        val roomActors: MutableList<RoomActor> = ArrayList()
        // Publishers come first, then subscribers, each in insertion order of its LinkedHashMap.
        roomActors.addAll(publishers.values.toList())
        roomActors.addAll(subscribers.values.toList())
        return Collections.unmodifiableList(roomActors)
    }

    /**
     * The flag is stored for subscribers added later; current ones are muted through disableAudio,
     * as in onLocalSubscriberAdded.
     */
    override fun muteAllSubscribersAudio(mute: Boolean) {
        muteAllSubscribersAudio = mute
        subscribers.entries.forEach { it.value.disableAudio(mute) }
    }

    override fun muteAllSubscribersVideo(mute: Boolean) {
        muteAllSubscribersVideo = mute
        subscribers.entries.forEach { it.value.disableVideo(mute) }
    }

    override fun muteAllPublishersAudio(mute: Boolean) {
        muteAllPublishersAudio = mute
        publishers.entries.forEach { it.value.disableAudio(mute) }
    }

    override fun muteAllPublishersVideo(mute: Boolean) {
        muteAllPublishersVideo = mute
        publishers.entries.forEach { it.value.disableVideo(mute) }
    }

    /**
     * A null argument leaves that device unchanged; the audio module applies the mute to the whole
     * device, not to single actors.
     */
    override fun muteAudioAllActors(microphone: Boolean?, speaker: Boolean?) {
        microphone?.let { coreAV.mAudioModule?.setMicrophoneMute(it) }
        speaker?.let { coreAV.mAudioModule?.setSpeakerMute(it) }
    }

    override fun toString(): String {
        return "Room(" +
                "roomState=$roomState," +
                " roomInfo=$roomInfo," +
                " streams=$streams," +
                " publishers=$publishers," +
                " subscribers=$subscribers," +
                " observers=${roomObservable.observers.toMutableList()}," +
                " licodeChannel=$licodeChannel," +
                " muteAllSubscribersAudio=$muteAllSubscribersAudio," +
                " muteAllSubscribersVideo=$muteAllSubscribersVideo," +
                " muteAllPublishersAudio=$muteAllPublishersAudio," +
                " muteAllPublishersVideo=$muteAllPublishersVideo" +
                ")"
    }
}
