/*
 * Returns the first entry, in iteration order, whose value matches predicate, or null.
 */
package com.privator.core_av.logging

inline fun <K, V> Map<out K, V>.findEntryByValue(predicate: (V) -> Boolean) : Map.Entry<K, V>? {
    for (element in this) if (predicate(element.value)) return element
    return null
}
