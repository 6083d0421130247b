/*
 * Tests the StreamView classes playing a local camera stream or a subscribed remote stream.
 * VideoStreamView draws through a TextureViewRenderer and PrivatorView through a
 * SurfaceViewRenderer, so the egl extension reaches each renderer's EglRenderer to read frame
 * counts and the mirror flag. The tests cover status callbacks, pause, resume and stop, detach and
 * reattach, scale types, layout attributes, disabled video rendering and frame capture.
 * RecordingViewObserver turns view callbacks into strings and keeps captured bitmaps. show places
 * a view in the activity at a given size and attaches an observer; cameraStream starts the camera
 * capturer; playRemoteStream publishes from one participant and subscribes from another.
 */
package com.privator.core_av.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.graphics.PixelFormat
import android.view.ViewGroup
import android.widget.FrameLayout
import com.privator.core_av.BaseUser
import com.privator.core_av.OnStreamListener
import com.privator.core_av.Participant
import com.privator.core_av.R
import com.privator.core_av.Stream
import com.privator.core_av.TestActivity
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerOptions
import com.privator.core_av.idleUntil
import com.privator.core_av.initCore
import com.privator.core_av.room.Room
import com.privator.core_av.startActivity
import com.privator.core_av.stubs.licode.LicodeServer
import com.privator.core_av.view.renderer.SurfaceViewRenderer
import com.privator.core_av.view.renderer.TextureViewRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.EglRenderer

/** Records a view's status callbacks as strings; keeps the captured bitmaps. */
class RecordingViewObserver : OnViewStatusObserver {
    /**
     * Synchronized because render and camera threads call the observer while the test reads the
     * lists.
     */
    val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val captured: MutableList<Bitmap?> = java.util.Collections.synchronizedList(mutableListOf())
    override fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int) { events += "size ${width}x$height $rotationDegree" }
    override fun onFirstFrameRendered() { events += "firstFrame" }
    /**
     * Null bitmaps are kept too, since a capture with nothing playing reports null.
     */
    override fun onFrameCaptured(bitmap: Bitmap?) { captured += bitmap }
    override fun onRenderingStarted() { events += "started" }
    override fun onRenderingStopped() { events += "stopped" }
    override fun onRenderingPaused() { events += "paused" }
}

/** The EglRenderer a view's renderer draws with. */
internal val StreamView.egl: EglRenderer
    get() = when (val r = viewRenderer) {
        is SurfaceViewRenderer -> r.eglRendererForTest
        else -> TextureViewRenderer::class.java.getDeclaredField("eglRenderer").apply { isAccessible = true }.get(r) as EglRenderer
    }

@RunWith(RobolectricTestRunner::class)
class StreamViewTest {

    /** The events of a play, sorted: frames arrive on the camera's thread while play reports started. */
    private val PLAYING = listOf("firstFrame", "size 640x480 0", "started")
    private val server = LicodeServer()
    private lateinit var activity: TestActivity

    @Before
    fun setUp() {
        server.start()
        initCore()
        activity = startActivity()
    }

    @After
    fun tearDown() {
        Room.destroyAll()
        // The capturer is destroyed after the rooms that publish from it.
        Capturer.destroy()
        server.stop()
    }

    private fun cameraStream(): Stream {
        val capturer = Capturer.get(activity, CapturerOptions.Builder().withCamera())
        capturer.start()
        // Waits until the capturer's stream has a video track, so callers can read videoTracks[0].
        idleUntil("camera started") { capturer.stream?.mediaStream?.videoTracks?.isNotEmpty() == true }
        return capturer.stream!!
    }

    /** A second participant publishes its camera; this one subscribes and plays it through onReadyToPlay. */
    private fun playRemoteStream(view: StreamView): Stream {
        val a = Participant(server, "views")
        val b = Participant(server, "views")
        val publisher = a.room.create(User)
        // Camera and audio are published, so the played stream has both kinds of track for the
        // disable checks.
        publisher.setCapturer(Capturer.get(activity, CapturerOptions.Builder().withCamera().withAudio()).apply { start() })
        a.room.publish(publisher)
        // b's room must list the stream before single() can pick it.
        idleUntil("remote stream announced") { b.room.getStreams().isNotEmpty() }
        val subscriber = b.room.create(b.room.getStreams().single())
        var played: Stream? = null
        subscriber.setView(view, object : OnStreamListener {
            // As an app does, the listener must call play itself; played records that the callback
            // ran.
            override fun onReadyToPlay(view: StreamView, stream: Stream) { view.play(stream); played = stream }
        })
        b.room.subscribe(subscriber)
        idleUntil("remote stream playing") { played != null }
        return played!!
    }

    private object User : BaseUser {
        override val userAlias = "alice"
        override val email = null
        override val firstName = null
        override val lastName = null
        override val image = null
    }

    private fun <V : StreamView> show(view: V, width: Int = 640, height: Int = 480): Pair<V, RecordingViewObserver> {
        // The layout params fix the view size; the scale-type test uses 480x1000.
        activity.setContentView(view, ViewGroup.LayoutParams(width, height))
        val observer = RecordingViewObserver()
        view.addViewStatusObserver(observer)
        return view to observer
    }

    private fun attrs(vararg pairs: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

    @Test
    fun videoStreamViewPlaysPausesResumesAndStopsALocalStream() {
        val (view, observer) = show(VideoStreamView(activity))
        val stream = cameraStream()
        val track = stream.mediaStream!!.videoTracks[0]
        view.play(stream)
        // Playing the same stream twice must not repeat events, since PLAYING lists each event
        // once.
        view.play(stream)
        // Sorted because the frame callbacks and "started" arrive on different threads in varying
        // order.
        idleUntil("first frame") { observer.events.sorted() == PLAYING }
        // More than two rendered frames shows that frames keep flowing after the first one.
        idleUntil("frames rendered") { view.egl.framesRendered > 2 }

        view.pause()
        idleUntil("paused") { observer.events.last() == "paused" }
        // Pausing detaches the renderer from the track, leaving it no sinks.
        assertEquals(0, track.sinkCount)
        observer.events.clear()
        view.resume()
        // Resuming reports a first frame and started again, but no size change.
        idleUntil("resumed") { observer.events.sorted() == listOf("firstFrame", "started") }

        view.stop()
        // After stop, resume does not restart rendering: the last event stays "stopped" and the
        // track has no sink.
        view.resume()
        idleUntil("stopped") { observer.events.last() == "stopped" }
        assertEquals(0, track.sinkCount)
        val probe = RecordingViewObserver().also { view.addViewStatusObserver(it) }
        view.removeViewStatusObserver(observer)
        view.play(stream)
        idleUntil("played again") { "firstFrame" in probe.events }
        // The observer removed before the new play receives nothing from it; only the probe sees
        // the first frame.
        assertEquals("stopped", observer.events.last())
    }

    @Test
    fun remoteStreamPlaysInEitherViewAndItsAudioAndVideoCanBeDisabled() {
        val (view, observer) = show(PrivatorView(activity))
        val stream = playRemoteStream(view)
        idleUntil("first frame") { observer.events.sorted() == PLAYING }
        val audio = stream.mediaStream!!.audioTracks[0]
        val video = stream.mediaStream!!.videoTracks[0]
        view.disableAudioPlaying(true)
        view.disableVideoRendering(true)
        // Disabling audio playing and video rendering on a remote stream disables its tracks.
        assertFalse(audio.enabled() || video.enabled())
        view.disableVideoRendering(false)
        assertTrue(video.enabled())
        view.stop()
        // Once the view is stopped, enabling audio again leaves the track disabled.
        view.disableAudioPlaying(false)
        assertFalse(audio.enabled())

        // The same remote stream can then play in another view.
        val (other, otherObserver) = show(VideoStreamView(activity))
        other.play(stream)
        idleUntil("first frame") { otherObserver.events.sorted() == PLAYING }
    }

    @Test
    fun privatorViewPausesWhenDetachedAndResumesWhenReattached() {
        val (view, observer) = show(PrivatorView(activity))
        val track = cameraStream().also { view.play(it) }.mediaStream!!.videoTracks[0]
        idleUntil("first frame") { "firstFrame" in observer.events }
        val parent = view.parent as ViewGroup
        // Detaching a PrivatorView pauses it and removes its sink; reattaching resumes with
        // exactly one sink.
        parent.removeView(view)
        idleUntil("paused") { observer.events.last() == "paused" }
        assertEquals(0, track.sinkCount)
        observer.events.clear()
        parent.addView(view)
        idleUntil("resumed") { observer.events.sorted() == listOf("firstFrame", "started") }
        assertEquals(1, track.sinkCount)

        view.stop()
        // After stop, detaching and reattaching does not resume: the last event is still
        // "stopped", with no sinks.
        parent.removeView(view)
        parent.addView(view)
        idleUntil("stopped") { observer.events.last() == "stopped" }
        assertEquals(0, track.sinkCount)
    }

    @Test
    fun scaleTypeAndMirrorReachTheRenderer() {
        for (view in listOf(VideoStreamView(activity), PrivatorView(activity))) {
            // Camera frames are 4:3 in a 480x1000 view: FIT keeps the ratio at full width (480 by
            // 480*3/4 = 360), and FILL takes the whole view.
            val observer = show(view, 480, 1000).second
            view.play(cameraStream())
            idleUntil("first frame") { "firstFrame" in observer.events }
            val renderer = view.viewRenderer as android.view.View
            val sizes = listOf(ScaleType.FIT, ScaleType.BALANCED, ScaleType.FILL).map { type ->
                view.setScaleType(type)
                // Advancing the main looper lets work posted by setScaleType run before the layout
                // is measured.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
                idleUntil("layout") { !renderer.isLayoutRequested && renderer.measuredWidth > 0 }
                "${renderer.measuredWidth}x${renderer.measuredHeight}"
            }
            assertEquals(listOf("480x360", "480x640", "480x1000"), sizes)
            view.setMirror(true)
            assertTrue(view.egl.isMirror)
            view.stop()
        }
    }

    @Test
    fun hardwareScalerKeepsTheFrameUndistorted() {
        val (view, observer) = show(VideoStreamView(activity))
        view.play(cameraStream())
        idleUntil("first frame") { "firstFrame" in observer.events }
        val renderer = view.findViewById<TextureViewRenderer>(R.id.video)!!
        // The renderer must have the frame's 640x480 size before the hardware scaler check is
        // meaningful.
        idleUntil("layout") { !renderer.isLayoutRequested && renderer.width == 640 && renderer.height == 480 }
        renderer.setEnableHardwareScaler(true)
        assertTrue("a frame of the view's shape is drawn unscaled", renderer.getTransform(null).isIdentity)
    }

    @Test
    fun layoutAttributesApplyMirrorZOrderAndRoundedCorners() {
        val onTop = PrivatorView(activity, attrs(R.attr.mirror to "true", R.attr.putAboveEverything to "true"))
        val overlay = PrivatorView(activity, attrs(R.attr.bringToFront to "true"))
        // Both the putAboveEverything and bringToFront attributes request a TRANSPARENT surface
        // format.
        for (v in listOf(onTop, overlay)) assertEquals(PixelFormat.TRANSPARENT, shadowOf(v.viewRenderer as SurfaceViewRenderer).fakeSurfaceHolder.requestedFormat)
        // mirror reaches the EglRenderer, and putAboveEverything orders the surface on top;
        // bringToFront alone does neither.
        assertTrue(onTop.egl.isMirror && (onTop.viewRenderer as SurfaceViewRenderer).isZOrderedOnTop)
        assertFalse(overlay.egl.isMirror || (overlay.viewRenderer as SurfaceViewRenderer).isZOrderedOnTop)

        val round = VideoStreamView(activity, attrs(R.attr.round to "true", R.attr.mirror to "true"))
        val corners = VideoStreamView(activity, attrs(R.attr.corner_radius to "12px"))
        val plain = VideoStreamView(activity)
        assertTrue(round.egl.isMirror)
        val clips = mutableListOf<Any>()
        val canvas = object : Canvas(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888)) {
            override fun clipPath(path: Path): Boolean { clips += path; return super.clipPath(path) }
        }
        for (v in listOf(round, corners, plain)) {
            // Each view is measured and laid out at 100x80 before it is drawn onto the recording
            // canvas.
            val host = FrameLayout(activity).apply { addView(v, 100, 80); measure(100, 80); layout(0, 0, 100, 80) }
            host.draw(canvas)
        }
        // Only the round view and the view with a corner radius clip their drawing to a path.
        assertEquals(2, clips.size)
        val radii = listOf(round, corners, plain).map { v -> Outline().also { v.outlineProvider.getOutline(v, it) }.radius }
        // round uses half of the shorter side, 80 / 2 = 40; corner_radius "12px" gives 12.
        assertEquals(listOf(40f, 12f), radii.take(2))
        // The plain view does not clip to its outline.
        assertEquals(listOf(true, true, false), listOf(round, corners, plain).map { it.clipToOutline })
    }

    @Test
    fun disablingVideoRenderingSendsOneBlackFrameThenNothing() {
        val (view, observer) = show(VideoStreamView(activity))
        val stream = cameraStream()
        val track = stream.mediaStream!!.videoTracks[0]
        view.play(stream)
        idleUntil("first frame") { "firstFrame" in observer.events }
        val before = view.egl.framesRendered
        // Disabling rendering on a local stream stops drawing but leaves the camera track enabled.
        view.disableVideoRendering(true)
        val forwarded = track.framesForwarded
        idleUntil("camera frames") { track.framesForwarded > forwarded + 3 }
        val during = view.egl.framesRendered
        // At least one frame is drawn after the disable, the black frame of the test's name.
        assertTrue(during > before)
        idleUntil("more camera frames") { track.framesForwarded > forwarded + 8 }
        // After that the rendered count stays fixed while the camera keeps forwarding frames.
        assertEquals(during, view.egl.framesRendered)
        assertTrue(track.enabled())
        view.disableVideoRendering(false)
        // Enabling rendering again resumes drawing new frames.
        idleUntil("rendering again") { view.egl.framesRendered > during + 2 }
    }

    @Test
    fun captureFrameGivesTheCurrentFrameOrNull() {
        val (view, observer) = show(VideoStreamView(activity))
        view.play(cameraStream())
        idleUntil("first frame") { "firstFrame" in observer.events }
        view.captureFrame()
        idleUntil("frame captured") { observer.captured.size == 1 }
        // A capture while playing returns a bitmap at the frame's 640x480 size.
        assertEquals(640 to 480, observer.captured[0]!!.let { it.width to it.height })
        view.stop()
        view.captureFrame()
        idleUntil("null captured") { observer.captured.size == 2 }
        // After stop, a capture reports null.
        assertNull(observer.captured[1])
        // The render threads are collected before detaching, so the wait below can check that they
        // end.
        val threads = Thread.getAllStackTraces().keys.filter { it.name == "renderThread" }
        val parent = view.parent as ViewGroup
        parent.removeView(view)
        idleUntil("render thread ended") { threads.none { it.isAlive } }
        parent.addView(view)
        view.captureFrame()
        // After the render thread has ended and the view is reattached, a capture still reports
        // back.
        idleUntil("null captured again") { observer.captured.size == 3 }
    }
}
