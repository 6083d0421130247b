package com.privator.core_av.logging

import org.webrtc.Logging

/**
 * Convert webrtc severity to internal level
 * @param severity webrtc severity
 * @return internal level, -1 for none
 */
internal fun severityToLevel(severity: Logging.Severity): Int = when (severity) {
    Logging.Severity.LS_VERBOSE -> 0
    // Level 1 has no webrtc counterpart, so the mapping skips it; levelToSeverity turns 1 into
    // LS_NONE.
    Logging.Severity.LS_INFO -> 2
    Logging.Severity.LS_WARNING -> 3
    Logging.Severity.LS_ERROR -> 4
    Logging.Severity.LS_NONE -> -1
}

/**
 * Convert internal level to webrtc severity
 * @param level internal level
 * @return webrtc severity, none for unknown levels
 */
internal fun levelToSeverity(level: Int): Logging.Severity = when (level) {
    0 -> Logging.Severity.LS_VERBOSE
    2 -> Logging.Severity.LS_INFO
    3 -> Logging.Severity.LS_WARNING
    4 -> Logging.Severity.LS_ERROR
    else -> Logging.Severity.LS_NONE
}
