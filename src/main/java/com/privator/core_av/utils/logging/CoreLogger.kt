/*
 * Abstract logger built on PriorityLogger, with a default priority of 4. It defines one bit flag
 * per area of the library, and all of them are enabled by default. Subclasses implement the five
 * per-level methods. It also exposes a WebRTC Loggable that sends native log messages to the level
 * calls under the WEBRTC target.
 */
package com.privator.core_av.utils.logging

import com.privator.android_common.logging.PriorityLogger
import org.webrtc.Loggable
import org.webrtc.Logging

/**
 * Core logger to handle its logs
 */
abstract class CoreLogger(priority: Int = 4) : PriorityLogger(priority) {

    /**
     * Log target flags
     */
    companion object {
        /**
         * Each target is a separate bit (1, 2, 4, 8, 16, 32, 64), so targets combine with or and
         * are tested with and. A new target must take the next free shift, 1 shl 7.
         */
        const val PEER_CONNECTION = 1
        const val PUBLISHER = 1 shl 1
        const val SUBSCRIBER = 1 shl 2
        const val ROOM = 1 shl 3
        const val CAPTURER = 1 shl 4
        const val STREAM_VIDEO_VIEW = 1 shl 5
        const val WEBRTC = 1 shl 6

        /**
         * Log targets
         */
        @MustBeDocumented
        @Retention(AnnotationRetention.SOURCE)
        annotation class LogTarget
    }

    /**
     * Adds every area flag to the inherited target, so the seven flags (together 127) are enabled
     * on top of whatever bits PriorityLogger already sets.
     */
    override val target: Int = super.target.or(PEER_CONNECTION).or(PUBLISHER).or(SUBSCRIBER).or(ROOM).or(CAPTURER).or(STREAM_VIDEO_VIEW).or(WEBRTC)

    /**
     * Verbose info log
     *
     * @param tag tag
     * @param message message
     */
    abstract override fun verbose(tag: String, message: String)

    /**
     * Info log
     *
     * @param tag tag
     * @param message message
     */
    abstract override fun info(tag: String, message: String)

    /**
     * Warn log
     *
     * @param tag tag
     * @param message message
     */
    abstract override fun warn(tag: String, message: String)

    /**
     * Error log
     *
     * @param tag tag
     * @param message message
     */
    abstract override fun error(tag: String, message: String)

    /**
     * Debug log
     *
     * @param tag tag
     * @param message message
     */
    abstract override fun debug(tag: String, message: String)

    /**
     * WebRTC's error, verbose, info and warning severities are forwarded with WebRTC's own tag
     * under the WEBRTC target. Any other severity is dropped, so nothing from WebRTC reaches
     * debug.
     */
    internal val webrtcLogger = Loggable { message, severity, tag ->
        when (severity) {
            Logging.Severity.LS_ERROR -> error(WEBRTC, tag, message)
            Logging.Severity.LS_VERBOSE -> verbose(WEBRTC, tag, message)
            Logging.Severity.LS_INFO -> info(WEBRTC, tag, message)
            Logging.Severity.LS_WARNING -> warn(WEBRTC, tag, message)
            else -> Unit
        }
    }
}
