/*
 * Gson adapter that serializes a byte array as a JSON string by running it through Base64
 * with its default flags.
 */
package com.privator.core_av.utils.gson

import android.util.Base64
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class ByteArrayTypeAdapter : TypeAdapter<ByteArray>() {
    override fun write(out: JsonWriter?, value: ByteArray?) {
        val decoded = Base64.decode(value, Base64.DEFAULT)
        // Kotlin's String(ByteArray) and toByteArray() both use UTF-8, so both directions use the
        // same charset.
        out?.value(String(decoded))
    }

    override fun read(reader: JsonReader?): ByteArray {
        val decoded = reader?.nextString()?.toByteArray()
        return Base64.encode(decoded, Base64.DEFAULT)
    }
}
