/*
 * Tests subscribing to a published camera stream through the stub server, in both routed and relay
 * rooms. It covers the subscribe lifecycle, the refused cases, unsubscribe and dispose, local and
 * remote muting, connection failure and quality requests. A Call puts two participants in one
 * named room: a publishes her camera, and the Call waits until b's room has announced that stream.
 * Call.subscribe then creates b's subscriber with an Events recorder and a view with a
 * ReadyListener, subscribes, and waits until both the ready callback and the "added" event have
 * arrived. Assertions compare exact event sequences, and they read server.stream(id).subscribers
 * and subscriptions to check what reached the server.
 */
package com.privator.core_av.subscriber

import com.privator.core_av.Participant
import com.privator.core_av.TestActivity
import com.privator.core_av.idleUntil
import com.privator.core_av.initCore
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.ReadyListener
import com.privator.core_av.publisher.publishCamera
import com.privator.core_av.room.Room
import com.privator.core_av.room.exceptions.RoomException
import com.privator.core_av.startActivity
import com.privator.core_av.stubs.licode.LicodeServer
import com.privator.core_av.view.VideoStreamView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class SubscriberTest {

    /**
     * No ICE servers are given here.
     */
    private val server = LicodeServer()
    private lateinit var activity: TestActivity // the app's screen, held as the app holds it

    @Before
    fun setUp() {
        server.start()
        initCore()
        // The activity hosts the views and capturers that each Call creates.
        activity = startActivity()
    }

    @After
    fun tearDown() {
        Room.destroyAll()
        server.stop()
    }

    /** Records a subscriber's observer callbacks as strings. */
    private class Events : SubscriberObserver {
        /**
         * The list is synchronized because callbacks may arrive off the test thread while the test
         * reads it.
         */
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
        override fun onLocalSubscriberAdded(subscriber: Subscriber) { events += "added" }
        override fun onLocalSubscriberError(subscriber: Subscriber, reason: String) { events += "error $reason" }
        /**
         * State changes are recorded as the bare state name, so sequences read like "SUBSCRIBING",
         * "SUBSCRIBED".
         */
        override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) { events += "$state" }
        override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) { events += "audioMuted $muted" }
        override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean) { events += "videoMuted $muted" }
        override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) { events += "screen $started" }
    }

    /** Alice (a) publishes her camera into [room]; Bob (b) joins and sees her stream. */
    private inner class Call(val room: String, p2p: Boolean = false) {
        val a = Participant(server, room, p2p)
        /**
         * a is created first, so b is the second client the server lists for the room, which bobId
         * relies on.
         */
        val b = Participant(server, room, p2p)
        val aliceView = VideoStreamView(activity)
        val bobView = VideoStreamView(activity)
        val publisher: Publisher = publishCamera(a, activity, aliceView)
        val streamId = publisher.stream!!.streamId
        val bobId = server.clients(room)[1]

        init {
            // Blocks until b's room lists the stream, so the single() lookup in subscribe finds
            // exactly one match.
            idleUntil("bob sees alice") { "remotePublisherJoined $streamId" in b.observer.events }
        }

        /** Bob subscribes as an app does, and waits until the media is ready to play. */
        fun subscribe(events: Events = Events(), options: PubSubOptions? = null): Pair<Subscriber, ReadyListener> {
            // single() throws if b's room does not list the stream exactly once.
            val s = b.room.create(b.room.getStreams().single { it.streamId == streamId }).addSubscribeObserver(events)
            // Options are set before subscribe() so they apply to the subscription from the start.
            options?.let { s.setOptions(it) }
            val listener = ReadyListener()
            // The view and listener are set before subscribing; the listener receives the view and
            // stream once the media is ready.
            s.setView(bobView, listener)
            b.room.subscribe(s)
            idleUntil("subscribed") { listener.ready.isNotEmpty() && "added" in events.events }
            return s to listener
        }
    }

    private fun subscribesIn(call: Call) {
        val events = Events()
        val (s, listener) = call.subscribe(events)
        idleUntil("room told") { "localSubscriberJoined" in call.b.observer.events }
        // Exactly two state changes come before the "added" callback.
        assertEquals(listOf("SUBSCRIBING", "SUBSCRIBED", "added"), events.events)
        assertEquals(SubscriberState.SUBSCRIBED, s.state)
        // ReadyListener.ready holds view-and-stream pairs; one subscribe yields one pair.
        assertSame(s.view, listener.ready.single().first)
        assertSame(s.stream, listener.ready.single().second)
        assertEquals(1, s.stream.mediaStream!!.audioTracks.size)
        assertEquals(1, s.stream.mediaStream!!.videoTracks.size)
        // The server records Bob as the only subscriber of Alice's stream.
        assertEquals(setOf(call.bobId), server.stream(call.streamId.toLong())!!.subscribers)
        assertEquals(listOf(s), call.b.room.getSubscribers())
        val later = ReadyListener() // a view set once the media is there is ready at once
        s.setView(call.bobView, later)
        // The late listener gets its callback during setView itself, with no idling.
        assertEquals(1, later.ready.size)
    }

    @Test
    fun subscribesInARoutedRoom() = subscribesIn(Call("routed"))

    @Test
    fun subscribesInARelayRoom() = subscribesIn(Call("relay", p2p = true))

    @Test
    fun refusesSubscribingTwiceToOwnOrToAGoneStream() {
        val call = Call("room")
        val (s, _) = call.subscribe()
        // Subscribing the same subscriber twice is refused synchronously with a RoomException.
        assertThrows(RoomException::class.java) { call.b.room.subscribe(s) }
        val stream = s.stream
        // A second subscriber to a stream that is already subscribed is also refused.
        assertThrows(RoomException::class.java) { call.b.room.subscribe(call.b.room.create(stream)) }
        val own = call.a.room.getStreams().single()
        // A room cannot subscribe to the stream it publishes itself.
        assertThrows(RoomException::class.java) { call.a.room.subscribe(call.a.room.create(own)) }

        call.a.room.unpublish(call.publisher)
        idleUntil("gone") { "localSubscriberRemoved" in call.b.observer.events }
        // Once the publisher has left, subscribing to the stale stream does not throw; the failure
        // arrives later as a roomError.
        call.b.room.subscribe(call.b.room.create(stream))
        idleUntil("room error") { call.b.observer.events.any { it.startsWith("roomError") } }
        assertTrue(call.b.room.getSubscribers().isEmpty())
    }

    @Test
    fun unsubscribesAndLosesALeavingPublisher() {
        val call = Call("room")
        val events = Events()
        val (s, _) = call.subscribe(events)
        // Clearing the subscribe events leaves only the unsubscribe sequence for the check below.
        events.events.clear()
        call.b.room.unsubscribe(s)
        idleUntil("unsubscribed at the server") { server.stream(call.streamId.toLong())!!.subscribers.isEmpty() }
        idleUntil("disposed") { "DISPOSED" in events.events }
        // Unsubscribing passes through two states before the subscriber is disposed.
        assertEquals(listOf("UN_SUBSRIBING", "UN_SUBSCRIBED", "DISPOSED"), events.events)
        assertTrue(call.b.room.getSubscribers().isEmpty())

        // Subscribing again after an unsubscribe works; when the publisher then leaves, the new
        // subscriber is disposed and removed.
        val (s2, _) = call.subscribe()
        call.a.room.unpublish(call.publisher)
        idleUntil("removed") { "localSubscriberRemoved" in call.b.observer.events }
        assertEquals(SubscriberState.DISPOSED, s2.state)
        assertTrue(call.b.room.getSubscribers().isEmpty())
    }

    @Test
    fun disposingEndsTheSubscription() {
        val call = Call("room")
        val (s, _) = call.subscribe()
        (s as SubscriberOperations).dispose()
        idleUntil("unsubscribed at the server") { server.stream(call.streamId.toLong())!!.subscribers.isEmpty() }
        assertEquals(SubscriberState.DISPOSED, s.state)
    }

    @Test
    fun mutesLocallyAndFollowsTheRemoteMute() {
        val call = Call("room")
        call.b.room.muteAllSubscribersAudio(true) // also for subscribers added later
        val events = Events()
        val (s, _) = call.subscribe(events)
        // Re-reads Bob's current subscription entry on the server on each call, so the waits below
        // see updates.
        val subscription = { server.stream(call.streamId.toLong())!!.subscriptions[call.bobId]!! }
        // The room-wide mute that was set before subscribing reaches the server for this
        // subscription too.
        idleUntil("audio muted at the server") { subscription()["audioMuted"] == true }
        idleUntil("room told") { "localSubscriberUpdateStream" in call.b.observer.events }
        assertTrue(s.isAudioDisabled && "audioMuted true" in events.events)
        // The local mute is applied to the received tracks: no audio track stays enabled.
        assertTrue(s.stream.mediaStream!!.audioTracks.none { it.enabled() })

        // A video mute on the publisher's side reaches the subscriber as a videoMuted callback.
        call.publisher.disableVideo(true)
        idleUntil("remote mute applied") { "videoMuted true" in events.events }
        assertTrue(s.isVideoDisabled)
    }

    @Test
    fun keepsTheCallersMuteOptionAgainstRemoteUpdates() {
        val call = Call("room")
        val events = Events()
        // The caller's audio mute option holds even when a remote update reports audio as on.
        val (s, _) = call.subscribe(events, PubSubOptions().apply { muteStream = MuteStreamOption(audio = true) })
        assertTrue(s.isAudioDisabled)
        call.publisher.disableVideo(true) // the update says audio on, video off
        idleUntil("remote mute applied") { "videoMuted true" in events.events }
        assertTrue(s.isAudioDisabled && s.isVideoDisabled)
    }

    @Test
    fun unmutesWhatTheServerMutedWithoutAMuteOption() {
        val call = Call("room")
        val events = Events()
        val (s, _) = call.subscribe(events, PubSubOptions()) // no mute option: the server's state applies
        call.publisher.disableVideo(true)
        idleUntil("remote mute applied") { "videoMuted true" in events.events }
        // A local unmute overrides the remote video mute and re-enables the received track.
        s.disableVideo(false)
        assertFalse(s.isVideoDisabled)
        assertTrue(s.stream.mediaStream!!.videoTracks.single().enabled())
    }

    @Test
    fun failsOnConnectionFailed() {
        val call = Call("room")
        val events = Events()
        val (s, _) = call.subscribe(events)
        // The server reports a connection failure for Bob's subscription to this stream.
        server.sendConnectionFailed(call.streamId.toLong(), call.bobId)
        // The subscriber turns FAILED and reports an error; the test then waits for the server to
        // drop Bob and for the room to forget the subscriber.
        idleUntil("failed") { s.state == SubscriberState.FAILED && events.events.any { it.startsWith("error") } }
        idleUntil("unsubscribed at the server") { server.stream(call.streamId.toLong())!!.subscribers.isEmpty() }
        assertTrue(call.b.room.getSubscribers().isEmpty())
    }

    @Test
    fun requestsAQuality() {
        val call = Call("room")
        val (s, _) = call.subscribe()
        // As the assertion below shows, HIGH with LOW_FPS reaches the server as spatial layer "0"
        // and temporal layer "1".
        s.setQuality(VideoResolutionQuality.HIGH, VideoFpsQuality.LOW_FPS)
        val subscription = { server.stream(call.streamId.toLong())!!.subscriptions[call.bobId]!! }
        // The request reaches the server asynchronously, so the test waits until the layer is
        // stored.
        idleUntil("quality stored") { subscription()["qualityLayer"] != null }
        assertEquals(mapOf("spatialLayer" to "0", "temporalLayer" to "1"), subscription()["qualityLayer"])
    }
}
