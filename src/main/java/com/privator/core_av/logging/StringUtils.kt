/*
 * One level of JSON string escaping is undone; e.g. "{\"b\":1}" with quotes becomes {"b":1}.
 */
package com.privator.core_av.logging

// Undoes one level of JSON string escapes and strips the quotes around nested JSON objects.
fun unescapeJson(json: String): String {
    return Regex("""\\(u[0-9a-fA-F]{4}|.)""").replace(json) {
        val escape = it.groupValues[1]
        if (escape.length == 5) escape.substring(1).toInt(16).toChar().toString()
        else mapOf("n" to "\n", "r" to "\r", "t" to "\t", "b" to "\b", "f" to "\u000C")[escape] ?: escape
    }.replace("\"{", "{").replace("}\"", "}")
}
