package com.privator.core_av.utils.logging

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreLoggerTest {

    class RecordingLogger(priority: Int) : CoreLogger(priority) {
        val lines = mutableListOf<String>()
        override fun verbose(tag: String, message: String) { lines += "V $tag $message" }
        override fun debug(tag: String, message: String) { lines += "D $tag $message" }
        override fun info(tag: String, message: String) { lines += "I $tag $message" }
        override fun warn(tag: String, message: String) { lines += "W $tag $message" }
        override fun error(tag: String, message: String) { lines += "E $tag $message" }
    }

    @Test
    fun messagesReachTheHostByLevelAndTarget() {
        val logger = RecordingLogger(priority = 2)
        logger.debug(CoreLogger.ROOM, message = "below the priority")
        logger.info(CoreLogger.ROOM, message = "joined")
        logger.warn(CoreLogger.SUBSCRIBER, "SubscriberImpl", "late answer")
        logger.error(logLevel = CoreLogger.PUBLISHER, msg = "publish failed")
        logger.error(1 shl 9, message = "target not enabled")
        assertEquals(listOf("I PrivatorCoreAV joined", "W SubscriberImpl late answer", "E PrivatorCoreAV publish failed"), logger.lines)
    }
}
