/*
 * Checks which messages a RecordingLogger with priority 2 passes on. The debug message falls below
 * that priority and is dropped. The others are recorded as a level letter, then the tag
 * (PrivatorCoreAV unless a tag is given), then the message.
 */
package com.privator.core_av.utils.logging

import com.privator.core_av.RecordingLogger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreLoggerTest {

    @Test
    fun messagesReachTheHostByLevelAndTarget() {
        val logger = RecordingLogger(priority = 2)
        logger.debug(CoreLogger.ROOM, message = "below the priority")
        logger.info(CoreLogger.ROOM, message = "joined")
        logger.warn(CoreLogger.SUBSCRIBER, "SubscriberImpl", "late answer")
        logger.error(logLevel = CoreLogger.PUBLISHER, msg = "publish failed")
        // As the expected list shows, a level value of 1 shl 9 produces no line.
        logger.error(1 shl 9, message = "target not enabled")
        assertEquals(listOf("I PrivatorCoreAV joined", "W SubscriberImpl late answer", "E PrivatorCoreAV publish failed"), logger.lines)
    }
}
