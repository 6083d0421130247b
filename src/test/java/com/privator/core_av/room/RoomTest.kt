/*
 * Tests the Room lifecycle under Robolectric against an in-process LicodeServer stub. It covers
 * token decoding, the one-room-per-token registry, the join sequence and room info, failure on a
 * refused token or a server-side close, following remote streams, actor queries, reconnection and
 * leaving. Each test starts the server and puts the shared recording logger back into the core
 * before running, then destroys every room before stopping the server. The helpers publishAudio
 * and subscribe drive a room as an app would. They block with idleUntil until an observer event
 * string appears, so the assertions that follow see settled state. A Participant gives a room plus
 * a recording observer whose event list the tests poll.
 */
package com.privator.core_av.room

import com.privator.core_av.BaseUser
import com.privator.core_av.Participant
import com.privator.core_av.RecordingLogger
import com.privator.core_av.RecordingRoomObserver
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerOptions
import com.privator.core_av.idleUntil
import com.privator.core_av.initCore
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.room.impl.RoomImpl
import com.privator.core_av.startActivity
import com.privator.core_av.stubs.licode.LicodeServer
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class RoomTest {

    /**
     * The server hands this STUN address to clients;
     * joinsWithRoomInfoAndTheStreamsAlreadyPublished expects it back in RoomInfo.iceServers.
     */
    private val server = LicodeServer(iceServers = listOf("stun:127.0.0.1:3478"))

    @Before
    fun setUp() {
        // The server must be listening before any Participant or token is created in the test
        // body.
        server.start()
        initCore(logger)
        // Clearing drops lines from earlier tests and from init, so logged() counts only what this
        // test produced.
        logger.lines.clear()
    }

    @After
    fun tearDown() {
        // Rooms stay in the Room.rooms registry across tests, so destroying them here keeps one
        // test's rooms out of the next; this happens before the server stops.
        Room.destroyAll()
        server.stop()
    }

    /**
     * Minimal user handed to room.create when building a publisher; only the alias is set.
     */
    private object User : BaseUser {
        override val userAlias = "ann"
        override val email: String? = null
        override val firstName: String? = null
        override val lastName: String? = null
        override val image: String? = null
    }

    /** Publishes the microphone into [p]'s room, as an app does, until the room announces the stream as its own. */
    private fun publishAudio(p: Participant): Publisher {
        // The capturer is started before it is handed to the publisher, so the publisher gets a
        // capturer that is already running.
        val publisher = p.room.create(User).setCapturer(Capturer.get(startActivity(), CapturerOptions.Builder().withAudio()).apply { start() })
        p.room.publish(publisher)
        // Publishing completes asynchronously over signalling, so the helper waits for the room's
        // own callback rather than returning after publish().
        idleUntil("stream published") { "localPublisherJoined" in p.observer.events }
        return publisher
    }

    /** Subscribes [p]'s room to [publisher]'s stream, as an app does, until the room reports the subscriber. */
    private fun subscribe(p: Participant, publisher: Publisher): Subscriber {
        // The publisher has a stream only once it is published, so pass a publisher that came back
        // from publishAudio.
        val id = publisher.stream!!.streamId
        // The subscribing room lists a remote stream only after announcing it, so getStreams()
        // below would not find it before this event.
        idleUntil("remote stream joined") { "remotePublisherJoined $id" in p.observer.events }
        val subscriber = p.room.create(p.room.getStreams().first { it.streamId == id })
        p.room.subscribe(subscriber)
        idleUntil("subscribed") { "localSubscriberJoined" in p.observer.events }
        return subscriber
    }

    /**
     * Builds a token the way RoomToken reads one: Base64 of the JSON text.
     */
    private fun token(json: String) = Base64.getEncoder().encodeToString(json.toByteArray())

    @Test
    fun decodesTokensAndKeepsOneRoomPerToken() {
        // With secure true the URL gets the https scheme, and "/socket.io" is appended to
        // socketPath, giving "/ws/socket.io".
        val decoded = RoomToken(token("""{"tokenId":"t1","host":"example.org:443","secure":true,"signature":"s","socketPath":"/ws"}"""))
        assertEquals("https://example.org:443", decoded.url)
        assertEquals("/ws/socket.io", decoded.socketPath)
        val pretty = RoomToken(token("{\n  \"tokenId\": \"t2\",\n  \"host\": \"example.org\",\n  \"secure\": false,\n  \"signature\": \"s\"\n}"))
        assertEquals("http://example.org", pretty.url)

        val text = server.createToken("registry")
        // The same token text returns the same Room instance while that room is registered.
        val room = Room[RoomToken(text)]
        assertSame(room, Room[RoomToken(text)])
        assertEquals(listOf(room), Room.rooms)
        room.join()
        room.leave()
        // After join and leave, a lookup with the same token creates a new room, so leaving takes
        // the room out of the registry.
        val again = Room[RoomToken(text)]
        assertNotSame(room, again)
        // destroyAll disposes the rooms still registered and empties the list.
        Room.destroyAll()
        assertEquals(RoomState.DISPOSED, again.roomState)
        assertTrue(Room.rooms.isEmpty())
    }

    @Test
    fun joinsWithRoomInfoAndTheStreamsAlreadyPublished() {
        // The stream is published before this room joins, so the room must report it as part of
        // entering.
        val publisher = publishAudio(Participant(server, "lobby"))
        val room = Room[RoomToken(server.createToken("lobby"))]
        val observer = RecordingRoomObserver()
        room.addRoomObserver(observer).join()
        // join() returns while the room is still CONNECTING; the connection completes during later
        // idling.
        assertEquals(RoomState.CONNECTING, room.roomState)
        idleUntil("remote stream") { "remotePublisherJoined ${publisher.stream?.streamId}" in observer.events }
        // Expected order: both state changes, then roomEnter, then the streams that were already
        // in the room.
        assertEquals(listOf("roomStateChanged CONNECTING", "roomStateChanged CONNECTED", "roomEnter", "remotePublisherJoined ${publisher.stream?.streamId}"), observer.events)
        val info = room.roomInfo!!
        // The publisher's participant joined first, so this room is the second client the server
        // lists for "lobby".
        assertEquals(RoomInfo(RoomType.ROUTED, "lobby", server.clients("lobby")[1]), info)
        assertEquals(listOf("stun:127.0.0.1:3478"), info.iceServers?.flatMap { it.urls })
        // A participant created with p2p gets a RELAY room, while the default gives ROUTED.
        assertEquals(RoomType.RELAY, Participant(server, "p2p", p2p = true).room.roomInfo?.roomType)
        server.tokenAckStatus = true
        // With the server's tokenAckStatus flag set, the room id is still read as "lobby".
        assertEquals("lobby", Participant(server, "lobby").room.roomInfo?.roomId)
    }

    @Test
    fun aRefusedTokenFailsTheRoom() {
        // The server refuses this token, so the room fails, and the server's reason reaches the
        // observer as "Invalid token".
        val room = Room[RoomToken(token("""{"tokenId":"forged","host":"127.0.0.1:${server.port}","secure":false,"signature":"x"}"""))]
        val observer = RecordingRoomObserver()
        room.addRoomObserver(observer).join()
        idleUntil("room failed") { room.roomState == RoomState.FAILED && observer.events.any { it.startsWith("roomError") } }
        // The FAILED state is reported before the roomError callback.
        assertEquals(listOf("roomStateChanged CONNECTING", "roomStateChanged FAILED", "roomError Invalid token"), observer.events)
    }

    @Test
    fun followsTheStreamsOfTheRoom() {
        val ann = Participant(server, "follow")
        val bob = Participant(server, "follow")
        val publisher = publishAudio(bob)
        val id = publisher.stream!!.streamId
        idleUntil("remote stream joined") { "remotePublisherJoined $id" in ann.observer.events }
        // Muting on the publisher's side reaches the other room as an update of the same stream
        // id, and its isAudioMuted follows.
        publisher.disableAudio(true)
        idleUntil("remote stream updated") { "remotePublisherUpdateStream $id" in ann.observer.events }
        assertTrue(ann.room.getStreams().single().isAudioMuted)
        // Unpublishing removes the stream from the other room's list, and the observer gets
        // remotePublisherLeft.
        bob.room.unpublish(publisher)
        idleUntil("remote stream left") { "remotePublisherLeft $id" in ann.observer.events }
        assertTrue(ann.room.getStreams().isEmpty())
    }

    @Test
    fun answersQueriesAndDropsAStreamThatFailedOnce() {
        val ann = Participant(server, "queries")
        val bob = Participant(server, "queries")
        val own = publishAudio(ann)
        val remote = publishAudio(bob)
        val subscriber = subscribe(ann, remote)
        val room = ann.room
        assertEquals(listOf(own), room.getPublishers())
        assertEquals(listOf(subscriber), room.getSubscribers())
        // getAllActors lists publishers before subscribers.
        assertEquals(listOf(own, subscriber), room.getAllActors())
        assertSame(own, room.getPublisher(own.stream!!))
        assertSame(subscriber, room.getSubscriber(subscriber.stream))
        // getStreams lists the room's own stream first, then the subscribed remote one.
        assertEquals(listOf(own.stream, subscriber.stream), room.getStreams())

        // The server reports a connection failure for the remote stream on ann's client, which is
        // listed first because ann joined first. Bob then unpublishes that same stream.
        server.sendConnectionFailed(remote.stream!!.streamId.toLong(), server.clients("queries")[0])
        bob.room.unpublish(remote)
        // Both rooms log the removal once; logged() matches lines by their ending.
        idleUntil("stream removal handled") { logged("removing stream from room") == 2 } // ann and bob
        assertEquals(listOf(own.stream), room.getStreams())
        // Although the stream both failed and was then unpublished, the failure is logged a single
        // time.
        assertEquals(1, logged("Stream failed to connect"))
    }

    @Test
    fun reconnectsAndEntersAgainAfterTheConnectionIsLost() {
        val ann = Participant(server, "flaky")
        val remote = publishAudio(Participant(server, "flaky")).stream!!.streamId
        idleUntil("remote stream joined") { "remotePublisherJoined $remote" in ann.observer.events }
        // Clearing the join events leaves only what follows the drop for the sequence check below.
        ann.observer.events.clear()
        // Dropping ann's transport simulates a lost connection rather than a close by the server.
        server.dropTransport(server.clients("flaky")[0])
        idleUntil("room reconnecting") { ann.room.roomState == RoomState.RECONNECTING && "roomReconnecting" in ann.observer.events }
        idleUntil("room entered again", 20000) { "remotePublisherJoined $remote" in ann.observer.events }
        // While reconnecting, the remote stream is reported as left; after the room re-enters, it
        // is reported as joined again.
        assertEquals(listOf("roomStateChanged RECONNECTING", "roomReconnecting", "remotePublisherLeft $remote",
            "roomStateChanged CONNECTED", "roomEnter", "remotePublisherJoined $remote"), ann.observer.events)
        // After reconnection the server has two clients for the room: ann's new connection and the
        // publisher's.
        assertEquals(2, server.clients("flaky").size)
    }

    @Test
    fun failsWhenTheServerClosesTheConnection() {
        val ann = Participant(server, "closed")
        // A close from the server side, unlike the dropped transport above, ends in FAILED instead
        // of RECONNECTING.
        server.disconnectClient(server.clients("closed")[0])
        // The room clears its observers once it has failed, so the wait also covers the error
        // callback having run.
        idleUntil("room failed") { ann.room.roomState == RoomState.FAILED && observerless(ann.room) }
        // drop(3) skips the join's CONNECTING, CONNECTED and roomEnter events.
        assertEquals(listOf("roomStateChanged FAILED", "roomError Room got disconnected from network"), ann.observer.events.drop(3))
    }

    @Test
    fun leavingRemovesTheLocalActorsAndClosesTheSocket() {
        val ann = Participant(server, "leave")
        val remote = publishAudio(Participant(server, "leave"))
        val subscriber = subscribe(ann, remote)
        val publisher = publishAudio(ann)
        ann.observer.events.clear()
        ann.room.leave()
        // Leaving closes ann's socket, so only the publisher's client remains on the server.
        idleUntil("room left") { observerless(ann.room) && server.clients("leave").size == 1 }
        // The local actors are removed between DISPOSING and DISPOSED, subscribers before
        // publishers; roomExit comes last.
        assertEquals(listOf("roomStateChanged DISPOSING", "localSubscriberRemoved", "localPublisherRemoved", "roomStateChanged DISPOSED", "roomExit"),
            ann.observer.events)
        assertEquals(PublisherState.DISPOSED, publisher.state)
        assertEquals(SubscriberState.DISPOSED, subscriber.state)
        // The only stream left on the server has no subscribers, so ann's unsubscribe reached the
        // server.
        assertEquals(listOf(emptySet<String>()), server.streams("leave").map { it.subscribers })
        assertTrue(ann.room.getAllActors()!!.isEmpty())
    }

    private companion object {
        /** The core outlives a test, and keeps the logger it was first given. */
        val logger = RecordingLogger(0)
    }

    /**
     * Other threads log while the test counts, so the count runs under the list's lock.
     */
    private fun logged(text: String) = synchronized(logger.lines) { logger.lines.count { it.endsWith(text) } }

    /**
     * Reads the observer list through the RoomImpl cast, so this helper works only for rooms that
     * are RoomImpl.
     */
    private fun observerless(room: Room) = (room as RoomImpl).roomObservable.observers.isEmpty()
}
