/*
 * Drives publishers end to end against an in-process stub server, with Participant objects joining
 * rooms on it and a camera and microphone capturer on a test activity. setUp starts the server and
 * the core, plus one activity with a preview view that the tests pass to publishCamera. Tests
 * check the order of observer events and room bookkeeping. They also check what the server stores
 * for a stream (SDP, attributes, mute flags, recordings), relay peer connections, recording
 * results and the failure paths. streamOf looks up the server's record of a publisher, and
 * Recording turns listener outcomes into strings.
 */
package com.privator.core_av.publisher

import com.privator.core_av.Participant
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.TestActivity
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerOptions
import com.privator.core_av.idleUntil
import com.privator.core_av.initCore
import com.privator.core_av.peerconnection.bandwidthThrottling.FixedBandwidthThrottlingStrategy
import com.privator.core_av.publisher.impl.DefaultPublisher
import com.privator.core_av.room.Room
import com.privator.core_av.startActivity
import com.privator.core_av.stubs.licode.LicodeServer
import com.privator.core_av.view.VideoStreamView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.CameraCapturer
import org.webrtc.audio.JavaAudioDeviceModule

@RunWith(RobolectricTestRunner::class)
class PublisherTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own server.
     */
    private val server = LicodeServer()
    private lateinit var core: PrivatorCoreAV
    private lateinit var activity: TestActivity // the app's screen: its activity and preview view
    /**
     * Held in fields so the weakly held activity and view stay reachable for the whole test.
     */
    private lateinit var view: VideoStreamView

    @Before
    fun setUp() {
        server.start()
        core = initCore()
        activity = startActivity()
        view = VideoStreamView(activity)
    }

    @After
    fun tearDown() {
        // Rooms are destroyed while the server is still running.
        Room.destroyAll()
        server.stop()
    }

    /**
     * The stream id is parsed to Long for the server lookup, and the test fails if the server has
     * no such stream.
     */
    private fun streamOf(p: Publisher) = server.stream(p.stream!!.streamId.toLong())!!

    /** Records the listener's outcome: "ok <id> <isRecording>" or "error <reason>". */
    private class Recording : RecordingListener {
        val results = mutableListOf<String>()
        override fun onSuccess(recordId: String, isRecording: Boolean) { results += "ok $recordId $isRecording" }
        override fun onError(recordId: String?, isRecording: Boolean, reason: RecordingException) { results += "error ${reason.message}" }
    }

    @Test
    fun publishesInARoutedRoom() {
        val a = Participant(server, "routed")
        val capturer = Capturer.get(activity, CapturerOptions.Builder().withCamera().withAudio())
        // The fixed 250 limit is expected to show up as b=AS:250 in the video section of the
        // published SDP.
        val p = a.room.create(User("alice")).setCapturer(capturer).setBandwidthThrottlingStrategy(FixedBandwidthThrottlingStrategy(250))
        val events = RecordingPublisherObserver().also { p.addPublisherObserver(it) }
        val listener = ReadyListener()
        p.setView(view, listener) // the preview is set before the capture starts
        capturer.start()
        idleUntil("preview ready") { listener.ready.isNotEmpty() }
        // The listener gets back the very view that was set.
        assertSame(view, listener.ready.single().first)

        a.room.publish(p)
        idleUntil("published") { "localPublisherJoined" in a.observer.events }
        // The observer sees PUBLISHING, then the added callback, then PUBLISHED once the server
        // accepts the stream.
        assertEquals(listOf("PUBLISHING", "added", "PUBLISHED"), events.events)
        assertEquals(listOf(p), a.room.getPublishers())
        val sdp = streamOf(p).publisherSdp!!
        // substringAfter("m=video") limits the bandwidth check to the video section and what
        // follows it.
        assertTrue(sdp, sdp.substringAfter("m=video").contains("b=AS:250") && "sendonly" in sdp)
        // The user alias reaches the server as a stream attribute.
        assertEquals("alice", streamOf(p).attributes["userAlias"])
    }

    @Test
    fun publishesInARelayRoomOnePeerConnectionPerPeer() {
        val a = Participant(server, "relay", p2p = true)
        val b = Participant(server, "relay", p2p = true)
        val p = publishCamera(a, activity, view) as DefaultPublisher
        // In a relay room the publisher stays PUBLISHING until some peer subscribes.
        assertEquals(PublisherState.PUBLISHING, p.state) // no peer yet
        idleUntil("b sees the stream") { b.room.getStreams().isNotEmpty() }
        val s = b.room.create(b.room.getStreams().single())
        b.room.subscribe(s)
        // One peer connection agent is created per subscribing peer.
        idleUntil("peer connection for b") { p.state == PublisherState.PUBLISHED && p.peerConnectionAgents!!.size == 1 }
        // The second participant in the room is the server's second client, and its socket is the
        // agent's peer.
        assertEquals(server.clients("relay")[1], p.peerConnectionAgents!!.single().peerSocket)
        val recording = Recording()
        p.startRecording(recording)
        // Recording is refused at once in a relay room, with a reason that mentions ROUTED.
        assertTrue(recording.results.single(), recording.results.single().contains("ROUTED"))

        b.room.unsubscribe(s)
        idleUntil("peer connection removed") { p.peerConnectionAgents!!.isEmpty() }
        // Losing its last peer connection leaves the publisher PUBLISHED.
        assertEquals(PublisherState.PUBLISHED, p.state)
    }

    @Test
    fun unpublishes() {
        val a = Participant(server, "room")
        val b = Participant(server, "room")
        val p = publishCamera(a, activity, view)
        val id = p.stream!!.streamId
        idleUntil("b sees the stream") { "remotePublisherJoined $id" in b.observer.events }
        // Added after publishing, so only unpublish events are recorded.
        val events = RecordingPublisherObserver().also { p.addPublisherObserver(it) }

        a.room.unpublish(p)
        idleUntil("b sees it leave") { "remotePublisherLeft $id" in b.observer.events && "localPublisherRemoved" in a.observer.events }
        assertEquals(listOf("UN_PUBLISHING", "UN_PUBLISHED", "DISPOSED"), events.events)
        assertTrue(a.room.getPublishers().isEmpty() && a.room.getStreams().isEmpty())
        // Unpublishing also removes the stream from the server.
        assertTrue(server.streams("room").isEmpty())
    }

    @Test
    fun mutesAudioAndVideo() {
        val a = Participant(server, "room")
        val b = Participant(server, "room")
        // The room-wide mute is set before publishing, so the new publisher must start muted.
        a.room.muteAllPublishersAudio(true) // also for publishers added later
        val p = publishCamera(a, activity, view)
        val events = RecordingPublisherObserver().also { p.addPublisherObserver(it) }
        idleUntil("audio muted at the server") { streamOf(p).audioMuted }
        assertTrue(p.isAudioDisabled)
        assertFalse(p.isVideoDisabled)
        // The room-wide mute also disables the local audio track.
        assertFalse(p.stream!!.mediaStream!!.audioTracks.single().enabled())

        p.disableVideo(true)
        val id = p.stream!!.streamId
        idleUntil("video muted at the server, b told") { streamOf(p).videoMuted && "remotePublisherUpdateStream $id" in b.observer.events }
        assertTrue(p.isVideoDisabled && !p.stream!!.mediaStream!!.videoTracks.single().enabled())
        // Only the video mute is recorded, because the audio mute happened before this observer
        // was added.
        assertEquals(listOf("videoMuted true"), events.events)
        assertTrue("localPublisherUpdateStream" in a.observer.events)

        // This mutes the shared audio device module, not a single publisher: microphone on,
        // speaker off.
        a.room.muteAudioAllActors(microphone = true, speaker = false)
        val adm = core.mAudioModule as JavaAudioDeviceModule
        assertTrue(adm.isMicrophoneMuted && !adm.isSpeakerMuted)
    }

    @Test
    fun recordsInARoutedRoom() {
        val a = Participant(server, "routed")
        val p = a.room.create(User("alice")).setCapturer(Capturer.get(activity, CapturerOptions.Builder().withCamera().withAudio()))
        // Started by hand and awaited, so publishing begins with a running capturer.
        p.capturer!!.start()
        idleUntil("capturing") { p.capturer!!.isRunning() }
        a.room.publish(p)
        val early = Recording()
        p.startRecording(early) // the server has not accepted the stream yet
        // The early refusal is reported at once.
        assertTrue(early.results.single(), early.results.single().contains("not yet fully connected"))
        idleUntil("published") { "localPublisherJoined" in a.observer.events }

        val start = Recording()
        p.startRecording(start)
        idleUntil("recording") { start.results.isNotEmpty() }
        val recordingId = p.recordingId!!
        assertEquals(listOf("ok $recordingId true"), start.results)
        // The server maps the recording id to the stream id, both parsed to Long.
        assertEquals(mapOf(recordingId.toLong() to p.stream!!.streamId.toLong()), server.recordings())

        val stop = Recording()
        p.stopRecording(stop)
        idleUntil("stopped") { stop.results.isNotEmpty() }
        assertEquals(listOf("ok $recordingId false"), stop.results)
        // A successful stop clears the recording flag and id, and the server drops the recording.
        assertTrue(server.recordings().isEmpty() && !p.isRecording && p.recordingId == null)
        p.stopRecording(stop)
        // A second stop fails at once with the not-recording error.
        assertEquals("error You are not recording!", stop.results.last())
    }

    @Test
    fun failsOnConnectionFailedAndOnCapturerError() {
        val a = Participant(server, "room")
        val p = publishCamera(a, activity, view)
        val events = RecordingPublisherObserver().also { p.addPublisherObserver(it) }
        val id = p.stream!!.streamId
        // The server reports a failed connection for this stream.
        server.sendConnectionFailed(id.toLong())
        idleUntil("failed") { p.state == PublisherState.FAILED && events.events.any { it.startsWith("error") } }
        // The failed publisher is also unpublished at the server and removed from the room.
        idleUntil("unpublished at the server") { server.streams("room").isEmpty() }
        assertTrue(a.room.getPublishers().isEmpty())

        // A second publisher reuses the same activity and preview view.
        val p2 = publishCamera(a, activity, view, "bob")
        val events2 = RecordingPublisherObserver().also { p2.addPublisherObserver(it) }
        assertEquals(1, CameraCapturer.simulateCameraError("camera gone"))
        idleUntil("failed on the capturer error") { p2.state == PublisherState.FAILED && events2.events.any { it.startsWith("error") } }
        // The publisher's error reason carries the camera's message.
        assertTrue(events2.events.toString(), events2.events.any { it.startsWith("error") && "camera gone" in it })
        assertTrue(a.room.getPublishers().isEmpty())
    }
}
