package com.privator.core_av.publisher

import com.privator.core_av.BaseUser
import com.privator.core_av.OnStreamListener
import com.privator.core_av.Participant
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerOptions
import com.privator.core_av.idleUntil
import com.privator.core_av.TestActivity
import com.privator.core_av.startActivity
import com.privator.core_av.view.StreamView
import com.privator.core_av.view.VideoStreamView
import java.util.Collections

/** An app's user. */
class User(override val userAlias: String?) : BaseUser {
    override val email: String? = null
    override val firstName: String? = null
    override val lastName: String? = null
    override val image: String? = null
}

/** Records what reaches an [OnStreamListener]: the views and streams handed to onReadyToPlay. */
class ReadyListener : OnStreamListener {
    val ready: MutableList<Pair<StreamView, Stream>> = Collections.synchronizedList(mutableListOf())
    override fun onReadyToPlay(view: StreamView, stream: Stream) { ready += view to stream }
}

/** Records a publisher's observer callbacks as strings. */
class RecordingPublisherObserver : PublisherObserver {
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    override fun onLocalPublisherAdded(publisher: Publisher) { events += "added" }
    override fun onLocalPublisherError(publisher: Publisher, reason: String) { events += "error $reason" }
    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState) { events += "$state" }
    override fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean) { events += "audioMuted $muted" }
    override fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean) { events += "videoMuted $muted" }
}

/**
 * As an app does: a started camera+microphone capturer of [activity], a publisher of [who] with a
 * preview [view], published into [participant]'s room; waits until the room reports it joined.
 * The caller keeps the activity and the view alive, as an app's screen does (both are held weakly).
 */
fun publishCamera(participant: Participant, activity: TestActivity, view: StreamView, who: String = "alice"): Publisher {
    val capturer = Capturer.get(activity, CapturerOptions.Builder().withCamera().withAudio())
    capturer.start()
    val publisher = participant.room.create(User(who)).setCapturer(capturer).setView(view, ReadyListener())
    val joined = participant.observer.events.count { it == "localPublisherJoined" }
    participant.room.publish(publisher)
    idleUntil("$who published") { participant.observer.events.count { it == "localPublisherJoined" } > joined }
    return publisher
}

private val screens = Collections.synchronizedList(mutableListOf<Any>())

/** The same on a new activity and preview view, which are kept alive for the rest of the run. */
fun publishCamera(participant: Participant, who: String = "alice"): Publisher {
    val activity = startActivity()
    val view = VideoStreamView(activity)
    screens.add(activity)
    screens.add(view)
    return publishCamera(participant, activity, view, who)
}
