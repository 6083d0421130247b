/*
 * Checks the core singleton's life cycle: reading the instance before init throws with a fixed
 * message, init sets up EGL, the peer connection factory and WebRTC logging, and release shuts the
 * executor and core thread down and leaves the factory unusable.
 */
package com.privator.core_av

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivatorCoreAVTest {

    @Test
    fun initSetsUpWebRtcAndReleaseStopsTheExecutor() {
        try {
            PrivatorCoreAV.instance
            fail("reading instance before init must throw")
        } catch (e: Throwable) {
            assertEquals("Please initialize the PrivatorCoreAV singleton!", e.message)
        }
        val logger = RecordingLogger(priority = 0)
        val core = initCore(logger)

        assertSame(core, PrivatorCoreAV.instance)
        assertNotNull(core.rootEglBase?.eglBaseContext)
        assertNotNull(core.peerConnectionFactory)
        assertTrue("WebRTC's log reaches the app's logger", logger.lines.any { it.startsWith("I ") && "PeerConnectionFactory initialized" in it })
        // Found before release, while the thread still runs; single fails unless exactly one
        // thread has this name.
        val coreThread = Thread.getAllStackTraces().keys.single { it.name == "coreThread" }
        core.release()
        assertTrue(core.executor.isShutdown)
        coreThread.join(10000)
        assertFalse("the core thread ends", coreThread.isAlive)
        // The factory can no longer be disposed once release has run.
        assertThrows(IllegalStateException::class.java) { core.peerConnectionFactory.dispose() }
    }
}
