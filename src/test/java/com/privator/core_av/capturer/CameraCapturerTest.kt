/*
 * Exercises the camera capturer under Robolectric against org.webrtc's CameraCapturer, whose
 * getLiveCapturers list lets each test reach the one camera behind a started capturer. Most tests
 * begin with startedCamera, which goes through the base class's started helper and then waits for
 * the first captured frame. Later assertions on capture size, switching, pausing, failure and
 * disconnection therefore start from an open camera. Callbacks arrive on other threads, so every
 * wait is an idleUntil poll over the observer's event strings or the camera's counters.
 */
package com.privator.core_av.capturer

import com.privator.core_av.capturer.source.CapturerVideoSource
import com.privator.core_av.capturer.video.CameraVideoFeeder
import com.privator.core_av.capturer.video.CameraVideoFeeder.BACK_CAMERA
import com.privator.core_av.capturer.video.CameraVideoFeeder.FRONT_CAMERA
import com.privator.core_av.capturer.video.CapturerQuality
import com.privator.core_av.capturer.video.camera.CapturerCameraVideo
import com.privator.core_av.idleUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.CameraCapturer

@RunWith(RobolectricTestRunner::class)
class CameraCapturerTest : CapturerTestBase() {

    /**
     * single() fails the test unless exactly one camera is live, so callers rely on earlier
     * capturers having been released.
     */
    private fun camera() = CameraCapturer.getLiveCapturers().single()

    private fun startedCamera(): CapturerCameraVideo {
        // started clears the observer's events, starts the capturer and waits for "started
        // STARTED"; the cast fails if camera-only options yield another capturer type.
        val capturer = started(CapturerOptions.Builder().withCamera()) as CapturerCameraVideo
        // The camera has opened once its frames arrive.
        idleUntil("camera open") { camera().framesCaptured > 0 }
        return capturer
    }

    @Test
    fun cameraStartsAndStops() {
        val capturer = startedCamera()
        // 640 is the first entry of the front camera's supported list, which the quality test
        // below checks.
        assertEquals(640, camera().captureWidth)
        val track = capturer.stream!!.mediaStream!!.videoTracks.single()
        // More than three forwarded frames show a steady flow from the camera through the video
        // source to the track, not a single frame.
        idleUntil("frames reach the track") { track.framesForwarded > 3 }
        // Release must destroy the capturer, close the webrtc camera and empty the registry, as
        // the next two lines check.
        Capturer.release(capturer)
        assertEquals(CapturerState.DESTROYED, capturer.state)
        assertTrue(CameraCapturer.getLiveCapturers().isEmpty() && Capturer.getCapturers().isEmpty())
    }

    @Test
    fun switchesCameraAndTellsTheListener() {
        val capturer = startedCamera()
        assertEquals(FRONT_CAMERA, capturer.getFeederCapturerCamera())
        // Synchronized because the listener may be called off the test thread while idleUntil
        // reads the list.
        val changes = java.util.Collections.synchronizedList(mutableListOf<String>())
        capturer.switchVideoFeeder(object : CameraVideoFeederChangedListener {
            override fun onCameraVideoFeederChanged(currentFeeder: CameraVideoFeeder, switched: Boolean) { changes += "$currentFeeder $switched" }
        })
        // Exact list equality requires one callback reporting a successful switch; any extra or
        // failed callback keeps the wait from being met.
        idleUntil("switched") { changes == listOf("BACK_CAMERA true") }
        assertEquals(BACK_CAMERA, capturer.getFeederCapturerCamera())
        // Checks the live camera itself is back-facing, not only the feeder value the capturer
        // reports.
        assertTrue(org.webrtc.Camera2Enumerator(newActivity()).isBackFacing(camera().cameraName))
        // The switch restarts the capture: new frames come from the back camera.
        val frames = camera().framesCaptured
        idleUntil("capturing again") { camera().framesCaptured > frames }
    }

    @Test
    fun pauseStopsTheCameraAndResumeKeepsTheMute() {
        val capturer = startedCamera()
        val track = capturer.stream!!.mediaStream!!.videoTracks.single()
        // Muting before the pause lets the test see whether resume re-enables the track.
        capturer.setVideoEnabled(false)
        capturer.pause()
        idleUntil("paused") { "paused PAUSED" in observer.events }
        // Pausing stops camera capture, not only the track.
        assertFalse(camera().isCapturing)
        capturer.resume()
        idleUntil("resumed") { "resumed RESUMED" in observer.events }
        assertTrue(camera().isCapturing)
        assertFalse("muted before the pause, muted after", track.enabled())
        capturer.setVideoEnabled(true)
        assertTrue(track.enabled() && capturer.isVideoEnabled())
    }

    @Test
    fun qualityQueryBeforeStartThenFormatChanges() {
        val activity = newActivity()
        // Fetched but not started, so the supported qualities are queried before any camera opens.
        val capturer = Capturer.get(activity, CapturerOptions.Builder().withCamera()) as CapturerCameraVideo
        assertEquals(listOf(CapturerQuality(640, 480, 30), CapturerQuality(320, 240, 30)),
            capturer.getSupportedCaptureQualityList(activity, FRONT_CAMERA))
        capturer.start()
        idleUntil("camera started") { "started STARTED" in observer.events }
        // Lowering the rendering quality to 320x240 restarts capture at width 320 while the camera
        // keeps capturing.
        capturer.setVideoRenderingQuality(CapturerQuality(320, 240, 30))
        capturer.setMaxVideoOutputQuality(CapturerQuality(320, 240, 10))
        assertTrue(camera().isCapturing && camera().captureWidth == 320)
        // The maximum output quality becomes the video source's adapted format as width, height
        // and frame rate: 320, 240, 10.
        assertArrayEquals(intArrayOf(320, 240, 10), (capturer as CapturerVideoSource).videoSource!!.adaptedOutputFormat)
    }

    @Test
    fun cameraErrorAndFreezeEndTheCapturer() {
        startedCamera()
        // A second request does not keep the failed camera cached.
        Capturer.get(newActivity(), CapturerOptions.Builder().withCamera())
        CameraCapturer.simulateCameraError("camera gone")
        // The error reaches observers as a CapturerException with the camera's message, and the
        // failed capturer also leaves the registry.
        idleUntil("error released") { "error CapturerException camera gone" in observer.events && Capturer.getCapturers().isEmpty() }
        assertTrue(CameraCapturer.getLiveCapturers().isEmpty())
        // A new camera capturer can start after the failure.
        startedCamera()
        CameraCapturer.simulateCameraFreeze("stuck")
        // A freeze is reported as CapturerFreezeException and releases the capturer in the same
        // way.
        idleUntil("freeze released") { "error CapturerFreezeException stuck" in observer.events && Capturer.getCapturers().isEmpty() }
    }

    @Test
    fun disconnectedCameraIsRecreatedOnResume() {
        val capturer = startedCamera()
        val old = camera()
        // Snapshot of existing threads, so the last wait only looks at threads created after this
        // point.
        val threads = Thread.getAllStackTraces().keys
        // A disconnect pauses the capturer rather than reporting an error.
        CameraCapturer.simulateCameraDisconnected()
        idleUntil("paused") { "paused PAUSED" in observer.events }
        capturer.resume()
        idleUntil("resumed") { "resumed RESUMED" in observer.events }
        // Resume builds a new webrtc camera instead of reopening the old one.
        assertNotSame(old, camera())
        idleUntil("frames again") { camera().framesCaptured > 3 }
        // The scheduler of the stand-in frames after the disconnect ends with the discarded camera.
        idleUntil("scheduler ended") {
            // Executors' default thread factory names threads "pool-…", and a scheduled executor's
            // idle workers wait in DelayedWorkQueue; none may remain among the new threads.
            Thread.getAllStackTraces().none { (thread, stack) -> thread !in threads && thread.name.startsWith("pool-") && stack.any { it.className.endsWith("DelayedWorkQueue") } }
        }
    }
}
