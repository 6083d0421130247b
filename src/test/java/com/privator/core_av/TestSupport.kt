/*
 * Test helpers shared by the suites. initCore brings up the core singleton and waits for its
 * setup, and idleUntil drives the Robolectric main looper until a condition holds. The recording
 * logger and room observer turn callbacks into string lists that tests assert on. Participant ties
 * these together, joining a room with a token from the stub server and blocking until the room
 * reports it was entered.
 */
package com.privator.core_av

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.privator.core_av.utils.logging.CoreLogger
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Initialises the core as an app does and waits until its WebRTC setup on the core thread is done.
 */
fun initCore(logger: CoreLogger? = null): PrivatorCoreAV {
    val builder = PrivatorCoreAV.Builder(RuntimeEnvironment.getApplication())
    logger?.let { builder.setLogger(it) }
    val core = PrivatorCoreAV.init(builder) as PrivatorCoreAV
    // The latch is counted down by a task posted to the core thread, so the wait ends once that
    // thread has reached it after the work queued before it; ten seconds bounds a stuck setup.
    val done = CountDownLatch(1)
    core.coreThread.post { done.countDown() }
    assertTrue("core setup timed out", done.await(10, TimeUnit.SECONDS))
    return core
}

/**
 * Runs the main looper, as the host app's would, until [condition] holds.
 */
fun idleUntil(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Callbacks posted to the main looper run only when the test idles it, so each pass idles
        // before checking the condition.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The deadline is checked after the condition, so a condition that turns true on the last
        // pass still succeeds; with the 10 ms sleep, the default 10000 ms allows about a thousand
        // passes.
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/**
 * Records what the library logs, one "LEVEL tag message" line each.
 */
class RecordingLogger(priority: Int) : CoreLogger(priority) {
    /**
     * Synchronized because the library logs from its own threads while the test thread reads the
     * list.
     */
    val lines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    override fun verbose(tag: String, message: String) { lines += "V $tag $message" }
    override fun debug(tag: String, message: String) { lines += "D $tag $message" }
    override fun info(tag: String, message: String) { lines += "I $tag $message" }
    override fun warn(tag: String, message: String) { lines += "W $tag $message" }
    override fun error(tag: String, message: String) { lines += "E $tag $message" }
}

/**
 * Records a room's observer callbacks as "event argument" lines.
 */
class RecordingRoomObserver : com.privator.core_av.room.RoomObserver {
    /**
     * Only the remote stream callbacks record a stream id; the others record just the event name,
     * so tests match those by exact string.
     */
    val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    override fun onRemotePublisherJoined(stream: Stream) { events += "remotePublisherJoined ${stream.streamId}" }
    override fun onRemotePublisherLeft(stream: Stream) { events += "remotePublisherLeft ${stream.streamId}" }
    override fun onRemotePublisherUpdateStream(stream: Stream) { events += "remotePublisherUpdateStream ${stream.streamId}" }
    override fun onLocalPublisherJoined(publisher: com.privator.core_av.publisher.Publisher) { events += "localPublisherJoined" }
    override fun onLocalPublisherRemoved(publisher: com.privator.core_av.publisher.Publisher) { events += "localPublisherRemoved" }
    override fun onLocalSubscriberJoined(subscriber: com.privator.core_av.subscriber.Subscriber) { events += "localSubscriberJoined" }
    override fun onLocalPublisherUpdateStream(publisher: com.privator.core_av.publisher.Publisher) { events += "localPublisherUpdateStream" }
    override fun onRoomActorUpdateStream(roomActor: com.privator.core_av.room.RoomActor) { events += "roomActorUpdateStream" }
    override fun onLocalSubscriberRemoved(subscriber: com.privator.core_av.subscriber.Subscriber) { events += "localSubscriberRemoved" }
    override fun onLocalSubscriberUpdateStream(subscriber: com.privator.core_av.subscriber.Subscriber) { events += "localSubscriberUpdateStream" }
    override fun onRoomEnter() { events += "roomEnter" }
    override fun onRoomExit() { events += "roomExit" }
    override fun onRoomReconnecting() { events += "roomReconnecting" }
    /**
     * The state is written through its toString, so a connected room records "roomStateChanged
     * CONNECTED".
     */
    override fun onRoomStateChanged(state: com.privator.core_av.room.RoomState) { events += "roomStateChanged $state" }
    override fun onRoomError(reason: String) { events += "roomError $reason" }
}

/**
 * The host app's activity: an AppCompatActivity with an AppCompat theme.
 */
class TestActivity : androidx.appcompat.app.AppCompatActivity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // The theme is set before super.onCreate so that AppCompat finds an AppCompat theme when
        // the activity is created.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}

/**
 * setup() drives the activity through create, start and resume, so the returned activity is
 * already resumed.
 */
fun startActivity(): TestActivity = org.robolectric.Robolectric.buildActivity(TestActivity::class.java).setup().get()

/**
 * One participant: a room joined with its own token from [server], and what the room reports.
 */
class Participant(server: com.privator.core_av.stubs.licode.LicodeServer, roomName: String, p2p: Boolean = false) {
    val observer = RecordingRoomObserver()
    // The registry hands back an existing room only for an equal token, so participants holding
    // separate tokens get separate rooms.
    val room = com.privator.core_av.room.Room[com.privator.core_av.room.RoomToken(server.createToken(roomName, p2p))]

    init {
        // The observer is added before join so that the roomEnter event cannot be missed.
        room.addRoomObserver(observer)
        room.join()
        // Both the CONNECTED state and the roomEnter callback are required, so the constructor
        // returns only once observers have been told as well.
        idleUntil("$roomName joined") { room.roomState == com.privator.core_av.room.RoomState.CONNECTED && "roomEnter" in observer.events }
    }
}
