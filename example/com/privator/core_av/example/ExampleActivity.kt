/*
 * Runs one participant of a video call. onCreate installs a logger that records only error
 * messages, builds a local and a remote view that each report rendering events, and joins the room
 * named by the token extra. Once the room is entered, the activity starts a camera and microphone
 * capturer and publishes it with a local preview. When a remote stream joins, the first one that
 * is not its own is subscribed into the remote view. The remaining callbacks append one line each
 * to seen, which another thread can poll while these callbacks write to it.
 */
package com.privator.core_av.example

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.OnStreamListener
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerOptions
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomActor
import com.privator.core_av.room.RoomObserver
import com.privator.core_av.room.RoomState
import com.privator.core_av.room.RoomToken
import com.privator.core_av.room.RoomUser
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.view.OnViewStatusObserver
import com.privator.core_av.view.StreamView
import com.privator.core_av.view.VideoStreamView

/**
 * An app's call screen: joins the room of the token it is started with, publishes its camera and
 * microphone with a local preview, plays the other participant's stream when it joins, and leaves
 * when finished. [seen] keeps what the library reported, one line each.
 */
class ExampleActivity : AppCompatActivity(), RoomObserver {

    /**
     * Synchronized so that appends from library callbacks do not race with readers on other
     * threads; iterating it still needs a lock on the list itself.
     */
    val seen: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    lateinit var room: Room
    var publisher: Publisher? = null
    var subscriber: Subscriber? = null
    private lateinit var localView: VideoStreamView
    private lateinit var remoteView: VideoStreamView

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
        // Only the error hook records anything, so every other level of log message is dropped
        // here.
        PrivatorCoreAV.init(PrivatorCoreAV.Builder(this).setLogger(object : CoreLogger(priority = 4) {
            override fun verbose(tag: String, message: String) = Unit
            override fun debug(tag: String, message: String) = Unit
            override fun info(tag: String, message: String) = Unit
            override fun warn(tag: String, message: String) = Unit
            override fun error(tag: String, message: String) { seen += "log error $message" }
        }))
        // Each view gets its own ViewReport, so its lines carry a "local" or "remote" prefix.
        localView = VideoStreamView(this).also { it.addViewStatusObserver(ViewReport("local")) }
        remoteView = VideoStreamView(this).also { it.addViewStatusObserver(ViewReport("remote")) }
        setContentView(LinearLayout(this).apply {
            addView(localView, LinearLayout.LayoutParams(320, 240))
            addView(remoteView, LinearLayout.LayoutParams(320, 240))
        })
        // The token extra is required, and a missing one throws here. The observer is added before
        // join, so onRoomEnter cannot fire unobserved.
        room = Room[RoomToken(intent.getStringExtra(EXTRA_TOKEN)!!)].addRoomObserver(this)
        room.join()
    }

    /**
     * Leaves the room; the activity is finished by its host.
     */
    fun leave() = room.leave()

    /**
     * Both views share this listener, and each view plays a stream only once it reports that the
     * stream is ready.
     */
    private val play = object : OnStreamListener {
        override fun onReadyToPlay(view: StreamView, stream: Stream) = view.play(stream)
    }

    override fun onRoomEnter() {
        seen += "entered room ${room.roomInfo?.roomId} (${room.roomInfo?.roomType})"
        // The capturer is started before it is attached, so the publisher gets frames that are
        // already flowing; it is then published to the room.
        val capturer = Capturer.get(this, CapturerOptions.Builder().withCamera().withAudio())
        capturer.start()
        // The alias comes from the name extra and is null when that extra is absent.
        publisher = room.create(RoomUser(userAlias = intent.getStringExtra(EXTRA_NAME)))
            .setCapturer(capturer)
            .setView(localView, play)
        room.publish(publisher!!)
    }

    override fun onRemotePublisherJoined(stream: Stream) {
        seen += "stream joined ${stream.streamId}"
        // A stream the room maps to a local publisher is skipped, and so is any stream once a
        // subscriber exists. Only the first remote stream is played; later ones are only logged.
        if (room.getPublisher(stream) != null || subscriber != null) return
        subscriber = room.create(stream).setView(remoteView, play)
        room.subscribe(subscriber!!)
    }

    /**
     * These lines record state changes in seen, and "left room" marks the end of leave().
     */
    override fun onLocalPublisherJoined(publisher: Publisher) { seen += "publisher ${publisher.state}" }
    override fun onLocalSubscriberJoined(subscriber: Subscriber) { seen += "subscriber ${subscriber.state}" }
    override fun onRoomStateChanged(state: RoomState) { seen += "room $state" }
    override fun onRoomError(reason: String) { seen += "room error $reason" }
    override fun onRemotePublisherLeft(stream: Stream) { seen += "stream left ${stream.streamId}" }
    override fun onRoomExit() { seen += "left room" }
    /**
     * The remaining callbacks are ignored.
     */
    override fun onRemotePublisherUpdateStream(stream: Stream) = Unit
    override fun onLocalPublisherRemoved(publisher: Publisher) = Unit
    override fun onLocalPublisherUpdateStream(publisher: Publisher) = Unit
    override fun onRoomActorUpdateStream(roomActor: RoomActor) = Unit
    override fun onLocalSubscriberRemoved(subscriber: Subscriber) = Unit
    override fun onLocalSubscriberUpdateStream(subscriber: Subscriber) = Unit
    override fun onRoomReconnecting() = Unit

    private inner class ViewReport(private val name: String) : OnViewStatusObserver {
        override fun onRenderingStarted() { seen += "$name view rendering" }
        override fun onFirstFrameRendered() { seen += "$name view first frame" }
        /**
         * This adds lines such as "remote view frame 640x480", which show that remote frames
         * reached the screen.
         */
        override fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int) { seen += "$name view frame ${width}x$height" }
        override fun onFrameCaptured(bitmap: Bitmap?) = Unit
        override fun onRenderingStopped() = Unit
        override fun onRenderingPaused() = Unit
    }

    companion object {
        /**
         * These are the intent extra keys read in onCreate and onRoomEnter.
         */
        const val EXTRA_TOKEN = "token"
        const val EXTRA_NAME = "name"
    }
}
