package com.privator.android_common.logging

/**
 * A logger that passes a message on to the level hooks only when its level (0 verbose, 1 debug,
 * 2 info, 3 warn, 4 error) is at least [priority] and its target bit is enabled in [target].
 */
abstract class PriorityLogger(val priority: Int) {

    /**
     * The enabled target bits; none by default.
     */
    open val target: Int = 0

    abstract fun verbose(tag: String, message: String)
    abstract fun debug(tag: String, message: String)
    abstract fun info(tag: String, message: String)
    abstract fun warn(tag: String, message: String)
    abstract fun error(tag: String, message: String)

    fun verbose(tag: Int, subTag: String? = null, message: String) = log(0, tag, subTag, message) { t, m -> verbose(t, m) }
    fun debug(tag: Int, subTag: String? = null, message: String) = log(1, tag, subTag, message) { t, m -> debug(t, m) }
    fun info(tag: Int, subTag: String? = null, message: String) = log(2, tag, subTag, message) { t, m -> info(t, m) }
    fun warn(tag: Int, subTag: String? = null, message: String) = log(3, tag, subTag, message) { t, m -> warn(t, m) }
    fun error(tag: Int, subTag: String? = null, message: String) = log(4, tag, subTag, message) { t, m -> error(t, m) }

    fun verbose(logLevel: Int, msg: String) = verbose(logLevel, null, message = msg)
    fun debug(logLevel: Int, msg: String) = debug(logLevel, null, message = msg)
    fun info(logLevel: Int, msg: String) = info(logLevel, null, message = msg)
    fun warn(logLevel: Int, msg: String) = warn(logLevel, null, message = msg)
    fun error(logLevel: Int, msg: String) = error(logLevel, null, message = msg)

    private fun log(level: Int, tag: Int, subTag: String?, message: String, hook: (String, String) -> Unit) {
        if (level >= priority && tag and target != 0) hook(subTag ?: DEFAULT_TAG, message)
    }

    private companion object {
        const val DEFAULT_TAG = "PrivatorCoreAV"
    }
}
