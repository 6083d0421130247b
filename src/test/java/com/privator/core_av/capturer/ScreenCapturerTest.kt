/*
 * Tests screen sharing through the MediaProjection consent flow under Robolectric. startAndAnswer
 * starts a capturer and waits until it launches an activity for result. It then checks that this
 * is the system's screen capture intent and feeds back the given result code, so each test decides
 * whether consent is granted. Running capture is inspected through the ScreenCapturerAndroid
 * behind CapturerVideoSource. Denial and projection stop are checked through observer error
 * strings, capturer state and an empty registry.
 */
package com.privator.core_av.capturer

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import com.privator.core_av.capturer.source.CapturerVideoSource
import com.privator.core_av.capturer.video.CapturerQuality
import com.privator.core_av.TestActivity
import com.privator.core_av.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.webrtc.ScreenCapturerAndroid

@RunWith(RobolectricTestRunner::class)
class ScreenCapturerTest : CapturerTestBase() {

    /** Starts the capturer for [options] and answers the screen capture consent with [resultCode]. */
    private fun startAndAnswer(options: CapturerOptions, resultCode: Int, activity: TestActivity = newActivity()): Capturer {
        // The activity can be passed in so two attempts share one host activity.
        val capturer = Capturer.get(activity, options)
        capturer.start()
        var request: Intent? = null
        // The intent is kept on the first non-null read, because reading the next started activity
        // takes it off the shadow's list.
        idleUntil("consent asked") { shadowOf(activity).nextStartedActivityForResult?.also { request = it.intent } != null }
        val manager = activity.getSystemService(MediaProjectionManager::class.java)!!
        // filterEquals compares action, data, type, component and categories but not extras.
        assertTrue("the system's consent screen", request!!.filterEquals(manager.createScreenCaptureIntent()))
        // Delivers onActivityResult for the request with the chosen code and an empty data intent.
        shadowOf(activity).receiveResult(request, resultCode, Intent())
        return capturer
    }

    @Test
    fun screenShareStartsOnConsentAndEndsWhenTheProjectionStops() {
        val capturer = startAndAnswer(CapturerOptions.Builder().withScreenShare(), Activity.RESULT_OK)
        idleUntil("screen started") { "started STARTED" in observer.events }
        val screen = (capturer as CapturerVideoSource).videoCapturer as ScreenCapturerAndroid
        assertEquals("a portrait display narrower than 720 px captures 480x640", 480, screen.captureWidth)
        val track = capturer.stream!!.mediaStream!!.videoTracks.single()
        idleUntil("frames reach the track") { track.framesForwarded > 3 }
        // The projection ending is reported as the capturer being stolen, and the capturer is
        // released.
        screen.simulateProjectionStopped()
        idleUntil("stolen") { "error CapturerException Capturer has been stolen" in observer.events && Capturer.getCapturers().isEmpty() }
        assertEquals(CapturerState.DESTROYED, capturer.state)
        // The capture thread's name carries the capturer id, so this waits for this capturer's
        // thread alone.
        idleUntil("capture thread ended") { Thread.getAllStackTraces().keys.none { it.name == "screenCapturerVideoThread${capturer.id}" } }
    }

    @Test
    @Config(qualifiers = "land")
    fun renderingQualityIsTurnedToLandscape() {
        val capturer = startAndAnswer(CapturerOptions.Builder().withScreenShare(), Activity.RESULT_OK) as CapturerVideoSource
        idleUntil("screen started") { "started STARTED" in observer.events }
        // A portrait quality asked for on a landscape display is swapped, giving a capture width
        // of 1280 instead of 720.
        capturer.setVideoRenderingQuality(CapturerQuality(720, 1280, 30))
        assertEquals(1280, (capturer.videoCapturer as ScreenCapturerAndroid).captureWidth)
    }

    @Test
    fun deniedConsentEndsTheCapturer() {
        val capturer = startAndAnswer(CapturerOptions.Builder().withScreenShare(), Activity.RESULT_CANCELED)
        // A cancelled consent ends the start with a permissions error.
        idleUntil("denied") { "error CapturerStartException Permissions have not been granted!" in observer.events }
        assertEquals(CapturerState.DESTROYED, capturer.state)
        idleUntil("released") { Capturer.getCapturers().isEmpty() }
    }

    @Test
    fun screenAndMicrophoneDeniedThenGrantedInOneActivity() {
        val activity = newActivity()
        val options = CapturerOptions.Builder().withScreenShare().withAudio()
        // Both attempts use one activity, so its result routing must reach the second capturer
        // after the first is dropped.
        val denied = startAndAnswer(options, Activity.RESULT_CANCELED, activity)
        idleUntil("denied and dropped") { "error CapturerStartException Permissions have not been granted!" in observer.events && Capturer.getCapturers().isEmpty() }
        val granted = startAndAnswer(options, Activity.RESULT_OK, activity)
        idleUntil("started") { "started STARTED" in observer.events }
        // The granted attempt gets a new capturer, not the denied one.
        assertNotSame(denied, granted)
        // The grant adds no second error.
        assertEquals("one error", 1, observer.events.count { it.startsWith("error") })
        val media = granted.stream!!.mediaStream!!
        assertEquals(listOf(1, 1), listOf(media.audioTracks.size, media.videoTracks.size))
        // The denied capturer's stream is still reachable, with every audio track disabled.
        assertTrue("the denied capturer's microphone is off", denied.stream!!.mediaStream!!.audioTracks.none { it.enabled() })
    }
}
