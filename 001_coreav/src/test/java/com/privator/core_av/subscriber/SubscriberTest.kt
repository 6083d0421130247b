package com.privator.core_av.subscriber

import com.privator.core_av.Participant
import com.privator.core_av.idleUntil
import com.privator.core_av.initCore
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.ReadyListener
import com.privator.core_av.publisher.publishCamera
import com.privator.core_av.room.Room
import com.privator.core_av.room.exceptions.RoomException
import com.privator.core_av.TestActivity
import com.privator.core_av.startActivity
import com.privator.core_av.stubs.licode.LicodeServer
import com.privator.core_av.view.VideoStreamView
import org.junit.After
import org.junit.Assert.assertEquals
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

    private val server = LicodeServer()
    private lateinit var activity: TestActivity // the app's screen, held as the app holds it

    @Before
    fun setUp() {
        server.start()
        initCore(LOG).networkLogger = object : com.privator.core_av.utils.NetworkLogger.Delegate {
            override fun onConnected(tag: String, url: String) { LOG.lines += "NET connect $url" }
            override fun onMessageReceived(tag: String, response: String) { LOG.lines += "NET < ${response.take(150)}" }
            override fun onMessageSent(tag: String, request: String) { LOG.lines += "NET > ${request.take(150)}" }
            override fun onError(tag: String, reason: String) { LOG.lines += "NET error $reason" }
            override fun onDisconnected(tag: String) { LOG.lines += "NET disconnect" }
        }
        LOG.lines.clear()
        java.util.logging.Logger.getLogger("io.socket").apply {
            level = java.util.logging.Level.FINE
            if (handlers.isEmpty()) addHandler(object : java.util.logging.Handler() {
                override fun publish(r: java.util.logging.LogRecord) { java.io.File("/tmp/i78-jul.log").appendText("JUL ${System.currentTimeMillis() % 100000} ${Thread.currentThread().name} ${r.loggerName} ${(r.message ?: "").take(200)} ${r.parameters?.joinToString { it.toString().take(100) }} ${r.thrown}\n") }
                override fun flush() {}
                override fun close() {}
            })
        }
        activity = startActivity()
    }

    companion object { val LOG = com.privator.core_av.RecordingLogger(0) }

    @get:org.junit.Rule
    val dump = object : org.junit.rules.TestWatcher() {
        override fun failed(e: Throwable?, description: org.junit.runner.Description?) {
            println("DEBUGLOG " + description)
            synchronized(LOG.lines) { LOG.lines.takeLast(400).forEach { println("DEBUGLOG $it") } }
        }
    }

    @After
    fun tearDown() {
        Room.destroyAll()
        server.stop()
    }

    /** Records a subscriber's observer callbacks as strings. */
    private class Events : SubscriberObserver {
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
        override fun onLocalSubscriberAdded(subscriber: Subscriber) { events += "added" }
        override fun onLocalSubscriberError(subscriber: Subscriber, reason: String) { events += "error $reason" }
        override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState) { events += "$state" }
        override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean) { events += "audioMuted $muted" }
        override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean) { events += "videoMuted $muted" }
        override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean) { events += "screen $started" }
    }

    /** Alice (a) publishes her camera into [room]; Bob (b) joins and sees her stream. */
    private inner class Call(val room: String, p2p: Boolean = false) {
        val a = Participant(server, room, p2p)
        val b = Participant(server, room, p2p)
        val aliceView = VideoStreamView(activity)
        val bobView = VideoStreamView(activity)
        val publisher: Publisher = publishCamera(a, activity, aliceView)
        val streamId = publisher.stream!!.streamId
        val bobId = server.clients(room)[1]

        init {
            idleUntil("bob sees alice") { "remotePublisherJoined $streamId" in b.observer.events }
        }

        /** Bob subscribes as an app does, and waits until the media is ready to play. */
        fun subscribe(events: Events = Events()): Pair<Subscriber, ReadyListener> {
            val s = b.room.create(b.room.getStreams().single { it.streamId == streamId }).addSubscribeObserver(events)
            val listener = ReadyListener()
            s.setView(bobView, listener)
            b.room.subscribe(s)
            try { idleUntil("subscribed") { listener.ready.isNotEmpty() && "added" in events.events } } catch (e: AssertionError) {
                throw AssertionError("DEBUG ${s.state} ${events.events} ${listener.ready} ${server.stream(streamId.toLong())} ${(s as com.privator.core_av.subscriber.impl.SubscriberImpl).peerConnectionAgent?.peerConnection?.let { it.signalingState().toString() + it.iceConnectionState() + it.remoteDescription?.description + "|||" + it.localDescription?.description + it.getRemoteStreams() }}")
            }
            return s to listener
        }
    }

    private fun subscribesIn(call: Call) {
        val events = Events()
        val (s, listener) = call.subscribe(events)
        idleUntil("room told") { "localSubscriberJoined" in call.b.observer.events }
        assertEquals(listOf("SUBSCRIBING", "SUBSCRIBED", "added"), events.events)
        assertEquals(SubscriberState.SUBSCRIBED, s.state)
        assertSame(s.view, listener.ready.single().first)
        assertSame(s.stream, listener.ready.single().second)
        assertEquals(1, s.stream.mediaStream!!.audioTracks.size)
        assertEquals(1, s.stream.mediaStream!!.videoTracks.size)
        assertEquals(setOf(call.bobId), server.stream(call.streamId.toLong())!!.subscribers)
        assertEquals(listOf(s), call.b.room.getSubscribers())
    }

    @Test
    fun subscribesInARoutedRoom() = subscribesIn(Call("routed"))

    @Test
    fun subscribesInARelayRoom() = subscribesIn(Call("relay", p2p = true))

    @Test
    fun refusesSubscribingTwiceToOwnOrToAGoneStream() {
        val call = Call("room")
        val (s, _) = call.subscribe()
        assertThrows(RoomException::class.java) { call.b.room.subscribe(s) }
        val stream = s.stream
        assertThrows(RoomException::class.java) { call.b.room.subscribe(call.b.room.create(stream)) }
        val own = call.a.room.getStreams().single()
        assertThrows(RoomException::class.java) { call.a.room.subscribe(call.a.room.create(own)) }

        call.a.room.unpublish(call.publisher)
        idleUntil("gone") { "localSubscriberRemoved" in call.b.observer.events }
        call.b.room.subscribe(call.b.room.create(stream))
        idleUntil("room error") { call.b.observer.events.any { it.startsWith("roomError") } }
        assertTrue(call.b.room.getSubscribers().isEmpty())
    }

    @Test
    fun unsubscribesAndLosesALeavingPublisher() {
        val call = Call("room")
        val events = Events()
        val (s, _) = call.subscribe(events)
        events.events.clear()
        call.b.room.unsubscribe(s)
        idleUntil("unsubscribed at the server") { server.stream(call.streamId.toLong())!!.subscribers.isEmpty() }
        idleUntil("disposed") { "DISPOSED" in events.events }
        assertEquals(listOf("UN_SUBSRIBING", "UN_SUBSCRIBED", "DISPOSED"), events.events)
        assertTrue(call.b.room.getSubscribers().isEmpty())

        val (s2, _) = call.subscribe()
        call.a.room.unpublish(call.publisher)
        idleUntil("removed") { "localSubscriberRemoved" in call.b.observer.events }
        assertEquals(SubscriberState.DISPOSED, s2.state)
        assertTrue(call.b.room.getSubscribers().isEmpty())
    }

    @Test
    fun mutesLocallyAndFollowsTheRemoteMute() {
        val call = Call("room")
        call.b.room.muteAllSubscribersAudio(true) // also for subscribers added later
        val events = Events()
        val (s, _) = call.subscribe(events)
        val subscription = { server.stream(call.streamId.toLong())!!.subscriptions[call.bobId]!! }
        idleUntil("audio muted at the server") { subscription()["audioMuted"] == true }
        idleUntil("room told") { "localSubscriberUpdateStream" in call.b.observer.events }
        assertTrue(s.isAudioDisabled && "audioMuted true" in events.events)
        assertTrue(s.stream.mediaStream!!.audioTracks.none { it.enabled() })

        call.publisher.disableVideo(true)
        idleUntil("remote mute applied") { "videoMuted true" in events.events }
        assertTrue(s.isVideoDisabled)
    }

    @Test
    fun requestsAQuality() {
        val call = Call("room")
        val (s, _) = call.subscribe()
        s.setQuality(VideoResolutionQuality.HIGH, VideoFpsQuality.LOW_FPS)
        val subscription = { server.stream(call.streamId.toLong())!!.subscriptions[call.bobId]!! }
        idleUntil("quality stored") { subscription()["qualityLayer"] != null }
        assertEquals(mapOf("spatialLayer" to "0", "temporalLayer" to "1"), subscription()["qualityLayer"])
    }
}
