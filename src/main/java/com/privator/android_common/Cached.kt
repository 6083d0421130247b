package com.privator.android_common

import kotlin.reflect.KProperty

/**
 * A resettable lazy value: created by [initializer] on the first read and kept; assigning null
 * drops it, so the next read creates it again.
 */
class Cached<T>(internal val initializer: () -> T) {
    internal var value: T? = null
}

fun <T> cached(initializer: () -> T): Cached<T> = Cached(initializer)

operator fun <T> Cached<T>.getValue(thisRef: Any?, property: KProperty<*>): T? = synchronized(this) {
    value ?: initializer().also { value = it }
}

operator fun <T> Cached<T>.setValue(thisRef: Any?, property: KProperty<*>, value: T?) = synchronized(this) {
    this.value = value
}
