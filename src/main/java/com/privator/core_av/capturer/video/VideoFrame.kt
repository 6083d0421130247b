package com.privator.core_av.capturer.video

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.SystemClock
import androidx.annotation.IntDef
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * A raw camera or screen frame, plus helpers to export it as a bitmap or file.
 */
interface VideoFrame {

    object Format {
        /**
         * One plane for Y and a second for U and V
         */
        const val NV21 = ImageFormat.NV21

        /**
         * Three plane for Y, U and V each ([android.graphics.ImageFormat.YUV_420_888])
         */
        const val I420 = ImageFormat.YUV_420_888

        /**
         * Source-only annotation that restricts format arguments to NV21 or I420 at compile time.
         */
        @IntDef(NV21, I420)
        @Retention(AnnotationRetention.SOURCE)
        annotation class Format
    }

    /**
     * The frame width
     */
    val width: Int

    /**
     * The frame height
     */
    val height: Int

    /**
     * Frame rotation in degrees
     */
    val rotation: Int

    /**
     * Frame time
     */
    val timestamp: Long

    /**
     * Frame byte array data
     */
    val byteArray: ByteArray

    /**
     * Get a yuv image from raw frame
     * @return [YuvImage]
     */
    fun get(): YuvImage

    /**
     * Serialize frame into a bitmap
     * @param cutRegion [Rect] used to clip the image
     * @param quality image quality
     * @param onSuccess success writing to bitmap onSuccess callback
     * @param onError errors description callback
     */
    fun writeToBitmap(cutRegion: Rect, quality: Int, onSuccess: (bitmap: Bitmap) -> Unit, onError: (reason: String) -> Unit)

    /**
     * Default serialization to bitmap via [writeToBitmap] method with default quality of 80%
     * @param onSuccess success writing to bitmap callback
     * @param onError errors description callback
     */
    fun writeToBitmap(onSuccess: (bitmap: Bitmap) -> Unit, onError: (reason: String) -> Unit) = writeToBitmap(Rect(0, 0, width, height), DEFAULT_COMPRESSION_RATE, onSuccess, onError)

    /**
     * Serialize frame into a file
     * @param path the file path where to save frame
     * @param cutRegion [Rect] used to clip the image
     * @param quality image quality
     * @param onSuccess success writing to a file callback
     * @param onError errors description
     */
    fun writeToFile(path: String, cutRegion: Rect, quality: Int, onSuccess: (file: File) -> Unit, onError: (reason: String) -> Unit)

    /**
     * Default serialization to file via [writeToFile] method with default quality of 80%
     * @param path the file path where to save frame
     * @param onSuccess success writing to a file callback
     * @param onError errors description callback
     */
    fun writeToFile(path: String, onSuccess: (file: File) -> Unit, onError: (reason: String) -> Unit) = writeToFile(path, Rect(0, 0, width, height), DEFAULT_COMPRESSION_RATE, onSuccess, onError)

    /**
     * Factory methods build YuvFrame instances from a buffer or a bitmap.
     */
    companion object {

        /**
         * Create a yuv frame
         * @param buffer a yuvFrame byte array
         * @param width a yuvFrame width
         * @param height a yuvFrame height
         * @param format yuv format [VideoFrame.Format.Format]
         * @param rotation yuv rotation in degrees
         * @param timestamp yuv time stamp
         */
        fun create(buffer: ByteBuffer, width: Int, height: Int, @Format.Format format: Int = Format.NV21, rotation: Int = 0, timestamp: Long = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())): YuvFrame =
                YuvFrame(buffer, format = format, width = width, height = height, rotation = rotation, timestamp = timestamp, strides = null)

        /**
         * Create a yuv frame from a [Bitmap]
         * @param timestamp yuv time stamp
         */
        fun create(bitmap: Bitmap, timestamp: Long = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())): YuvFrame = YuvFrame(bitmap, timestamp)

        // Default quality used by both writeToBitmap and writeToFile overloads, which also use the
        // full frame Rect(0, 0, width, height) as the cut region.
        const val DEFAULT_COMPRESSION_RATE = 80
    }

}
