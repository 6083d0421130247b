/*
 * Three file helpers: one resolves a class-loader resource to a File, one copies an app asset into
 * the cache directory, and one reads a whole file into a String.
 */
package com.privator.core_av.logging

import android.content.Context

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset

fun getResourceFile(target: Any, resourceName: String): File {
    val resource = target.javaClass.classLoader!!.getResource(resourceName)
    return File(resource.path)
}

fun copyAssetToCache(context: Context, fileName: String): File {
    // The copy goes to a cache file with the asset's name, and FileOutputStream overwrites any
    // earlier copy.
    val assetFile = File(context.cacheDir, fileName)
    try {
        val inputStream = context.assets.open(fileName)
        val outputStream = FileOutputStream(assetFile)
        try {
            inputStream.copyTo(outputStream)
        } finally {
            inputStream.close()
            outputStream.close()
        }
        return assetFile
    } catch (ex: IOException) {
        // Any failure while opening or copying is rethrown as an IOException with this fixed
        // message, keeping the original as its cause.
        throw IOException("Could not open splash_video", ex)
    }
}

@Throws(IOException::class)
fun readFileAsString(file: File, charset: Charset): String {
    // The buffer is sized from the file length, and readFully throws EOFException if fewer bytes
    // arrive; the stream is closed either way.
    val bytes = ByteArray(file.length().toInt())
    DataInputStream(BufferedInputStream(FileInputStream(file))).use { it.readFully(bytes) }
    return String(bytes, charset)
}
