/*
 * Turns JSON from a file or string into an instance of a given class with Gson, and turns an
 * object into an org.json JSONObject through a Gson string.
 */
package com.privator.core_av.logging

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.Primitives
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Type
import java.nio.charset.Charset

@Throws(JsonSyntaxException::class)
fun <T : Any> fromJsonFile(gson: Gson, file: File, classOfT: Class<T>): T? {
    // Primitives.wrap maps a primitive class such as int to Integer, so the cast accepts the boxed
    // value Gson returns.
    return Primitives.wrap(classOfT).cast(gson.fromJson<Any>(readFileAsString(file, Charset.defaultCharset()), classOfT as Type))
}

@Throws(JsonSyntaxException::class)
fun <T : Any> fromJsonString(gson: Gson, json: String, classOfT: Class<T>): T {
    // The input is first passed through unescapeJson; the !! throws when Gson yields null, as for
    // empty input.
    return Primitives.wrap(classOfT).cast(gson.fromJson<Any>(unescapeJson(json), classOfT as Type))!!
}

fun toJsonObject(gson: Gson, any: Any): JSONObject {
    return JSONObject(gson.toJson(any))
}
