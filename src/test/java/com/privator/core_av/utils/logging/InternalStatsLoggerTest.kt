/*
 * Publishes a camera and checks that debug lines tagged InternalStats appear while the call runs
 * and stop after the room is left. Sender and encoder blocks are recognised by their first line,
 * and the count taken after leaving must not grow.
 */
package com.privator.core_av.utils.logging

import com.privator.core_av.Participant
import com.privator.core_av.RecordingLogger
import com.privator.core_av.idleUntil
import com.privator.core_av.initCore
import com.privator.core_av.publisher.publishCamera
import com.privator.core_av.room.RoomState
import com.privator.core_av.stubs.licode.LicodeServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InternalStatsLoggerTest {

    @Test
    fun logsCallStatisticsWhilePublishingAndStopsAfterLeave() {
        // At priority 1 the debug lines are recorded, which the "D InternalStats" filter below
        // relies on.
        val logger = RecordingLogger(priority = 1)
        initCore(logger)
        val server = LicodeServer().start()
        val alice = Participant(server, "stats")
        publishCamera(alice)
        // Copies the matching lines under the list's lock, since logging continues on other
        // threads.
        val stats = { synchronized(logger.lines) { logger.lines.filter { it.startsWith("D InternalStats") } } }
        // A sender block begins with "SENDER" and a line starting with "ssrc_".
        idleUntil("sender statistics logged") { stats().any { it.startsWith("D InternalStats SENDER\nssrc_") } }
        assertTrue(stats().toString(), stats().any { it.startsWith("D InternalStats ENCODER\nFps:") })

        alice.room.leave()
        idleUntil("room left") { alice.room.roomState == RoomState.DISPOSED }
        val logged = stats().size
        // The 2.5-second sleep gives a periodic stats logger time to write again; the count must
        // stay the same.
        Thread.sleep(2500)
        assertEquals("no statistics after leave", logged, stats().size)
        server.stop()
    }
}
