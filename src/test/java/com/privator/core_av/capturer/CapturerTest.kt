/*
 * Checks the registry behind Capturer: how get shares capturers per kind, how release and
 * releaseByOptions count requests, and how pausing, observers, activity destruction and destroy
 * end capturers. started from the base class creates a new host activity on each call, so several
 * capturers in one test belong to different activities. Assertions combine registry state
 * (getCapturers and the per-kind request counters) with capturer state and the live webrtc
 * cameras. Capture callbacks come from other threads, so waits use idleUntil.
 */
package com.privator.core_av.capturer

import com.privator.core_av.capturer.audio.CapturerAudio
import com.privator.core_av.capturer.audiocapture.AudioSourceProvider
import com.privator.core_av.capturer.audiovideocapture.AudioVideoCameraCapturer
import com.privator.core_av.capturer.impl.BaseCapturer
import com.privator.core_av.capturer.mix.CapturerAudioVideo
import com.privator.core_av.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.CameraCapturer
import org.webrtc.MediaSource

@RunWith(RobolectricTestRunner::class)
class CapturerTest : CapturerTestBase() {

    @Test
    fun microphoneStartsPausesResumesAndStops() {
        // This second observer is added before the start and removed right after, so it must
        // record exactly the single start asserted later.
        val other = RecordingCapturerObserver()
        Capturer.addCapturerObserver(other)
        val capturer = started(CapturerOptions.Builder().withAudio()) as CapturerAudio
        Capturer.removeCapturerObserver(other)
        val track = capturer.stream!!.mediaStream!!.audioTracks.single()
        capturer.pause()
        idleUntil("paused") { "paused PAUSED" in observer.events }
        // Pausing the microphone disables its audio track.
        assertFalse(track.enabled())
        capturer.resume()
        idleUntil("resumed") { "resumed RESUMED" in observer.events }
        assertTrue(track.enabled())
        capturer.setAudioEnabled(false)
        // Muting turns off both the track and the capturer's own flag.
        assertFalse(track.enabled() || capturer.isAudioEnabled())
        assertEquals("removed after the start", listOf("started STARTED"), other.events)
        Capturer.release(capturer)
        assertEquals(CapturerState.DESTROYED, capturer.state)
        assertTrue(Capturer.getCapturers().isEmpty())
        // Started again, it captures on a new track.
        capturer.start()
        // assertNotSame compares identity, so a reused track object would fail even if it still
        // worked.
        assertNotSame(track, capturer.stream!!.mediaStream!!.audioTracks.single())
    }

    @Test
    fun cameraAndMicrophoneStartAsOneAndPauseApart() {
        // The camera wins over the screen.
        val options = CapturerOptions.Builder().withAudio().apply { withScreenShare() }.withCamera()
        // Audio plus camera yields one combined capturer, here the camera-based pair.
        val capturer = started(options) as CapturerAudioVideo
        assertTrue(capturer is AudioVideoCameraCapturer)
        val media = capturer.stream!!.mediaStream!!
        // The pair publishes one stream carrying one audio and one video track.
        assertEquals(listOf(1, 1), listOf(media.audioTracks.size, media.videoTracks.size))
        assertEquals("one start for the pair", 1, observer.events.count { it.startsWith("started") })
        // The first argument pauses video and the second leaves audio running, as the next
        // assertions show.
        capturer.pause(true, false)
        idleUntil("paused") { "paused PAUSED" in observer.events }
        assertTrue(capturer.isVideoPaused() && !capturer.isAudioPaused())
        // Pausing the pair's video stops the shared webrtc camera.
        assertFalse(CameraCapturer.getLiveCapturers().single().isCapturing)
        capturer.resume()
        idleUntil("resumed") { "resumed RESUMED" in observer.events }
        assertTrue(CameraCapturer.getLiveCapturers().single().isCapturing)
        Capturer.release(capturer)
        assertEquals(CapturerState.DESTROYED, capturer.state)
        // Releasing the pair closes its camera.
        assertTrue(CameraCapturer.getLiveCapturers().isEmpty())
    }

    @Test
    fun releaseCountsRequestsPerKind() {
        val both = started(CapturerOptions.Builder().withAudio().withCamera())
        val camera = started(CapturerOptions.Builder().withCamera())
        val activity = newActivity()
        // The same camera-only capturer comes back for another activity, so camera requests now
        // number two: the started one and this get.
        assertSame(camera, Capturer.get(activity, CapturerOptions.Builder().withCamera()))
        val audio = Capturer.get(activity, CapturerOptions.Builder().withAudio())
        // Two camera requests drop to one on release and to zero on releaseByOptions.
        Capturer.release(camera)
        assertEquals(1, Capturer.cameraCapturerRequestsCount)
        Capturer.releaseByOptions(CapturerOptions.Builder().withCamera())
        assertEquals(0, Capturer.cameraCapturerRequestsCount)
        assertTrue("the pair still holds the shared camera", CameraCapturer.getLiveCapturers().single().isCapturing)
        Capturer.release(both)
        // The camera-only capturer is asserted DESTROYED and no webrtc camera is live only after
        // the pair is released.
        assertEquals(CapturerState.DESTROYED, camera.state)
        assertTrue(CameraCapturer.getLiveCapturers().isEmpty())
        // The unstarted microphone from get stays registered with its single request.
        assertEquals("the microphone is still requested", listOf(audio), Capturer.getCapturers())
        assertEquals(1, Capturer.audioCapturerRequestsCount)
        // Releasing the others left the registry's observers in place.
        observer.events.clear()
        // The registry observer still receives the start of the remaining capturer.
        audio.start()
        idleUntil("microphone started") { "started STARTED" in observer.events }
    }

    @Test
    fun releasedMicrophoneLeavesThePairItsAudioSource() {
        val audio = started(CapturerOptions.Builder().withAudio()) as AudioSourceProvider
        val both = started(CapturerOptions.Builder().withAudio().withCamera()) as AudioSourceProvider
        // Both capturers expose the same audio source object.
        assertSame(audio.audioSource, both.audioSource)
        Capturer.release(audio)
        // Releasing the microphone leaves the shared source LIVE for the pair.
        assertEquals(MediaSource.State.LIVE, both.audioSource!!.state())
        Capturer.release(both)
        assertEquals(CapturerState.DESTROYED, audio.state)
        assertTrue(Capturer.getCapturers().isEmpty())
    }

    @Test
    fun destroyedActivityDropsItsCapturers() {
        val camera = started(CapturerOptions.Builder().withCamera())
        // Pausing, stopping and destroying the host activities destroys their capturers and
        // empties the registry.
        destroyAll()
        assertEquals(CapturerState.DESTROYED, camera.state)
        assertTrue(Capturer.getCapturers().isEmpty())
        // After that, get builds a new capturer instead of returning the destroyed one.
        assertNotSame(camera, Capturer.get(newActivity(), CapturerOptions.Builder().withCamera()))
        // The app's old reference has no activity left to start with.
        (camera as BaseCapturer<*>).addObserver<Capturer>(observer)
        camera.start()
        idleUntil("start error") { "error CapturerStartException Context is null!" in observer.events }
    }

    @Test
    fun destroyReleasesEverything() {
        val camera = started(CapturerOptions.Builder().withCamera())
        val audio = started(CapturerOptions.Builder().withAudio())
        // A third request of a kind already held by the started microphone.
        Capturer.get(newActivity(), CapturerOptions.Builder().withAudio())
        // This also drops the registry's own auto-release observer: no test here relies on it.
        Capturer.destroy()
        assertEquals(CapturerState.DESTROYED, camera.state)
        assertEquals(CapturerState.DESTROYED, audio.state)
        assertTrue(Capturer.getCapturers().isEmpty())
        // destroy resets the audio request count to zero even with two audio requests outstanding.
        assertEquals(0, Capturer.audioCapturerRequestsCount)
    }
}
