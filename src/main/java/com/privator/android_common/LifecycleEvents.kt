package com.privator.android_common

/**
 * The lifecycle callbacks of an activity, as forwarded by [LifecyleBinder].
 */
interface LifecycleEvents {
    fun create()
    fun start()
    fun resume()
    fun pause()
    fun stop()
    fun destroy()
}
