package com.privator.core_av.capturer.video

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapFactory.Options
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.HandlerThread
import com.badoo.mobile.util.WeakHandler
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * Yuv frame implementation
 *
 * @param byteArray the yuv frame data
 * @param format the data image format, ex [ImageFormat.NV21]
 * @param frameWidth the frame width
 * @param frameHeight the frame height
 * @param rotation the frame rotation
 * @param timestamp the frame timestamp
 * @param strides the image strides
 */
class YuvFrame(
    override val byteArray: ByteArray, format: Int, val frameWidth: Int, val frameHeight: Int,
    override val rotation: Int = 0, override val timestamp: Long = 0L, strides: IntArray?
) : YuvImage(byteArray, format, frameWidth, frameHeight, strides), VideoFrame {

    override val width: Int
        get() = frameWidth

    override val height: Int
        get() = frameHeight

    override fun get(): YuvImage = this

    // the original byte buffer the frame was created from
    internal var byteBuffer: ByteBuffer? = null

    // the original bitmap the frame was created from
    internal var bitmap: Bitmap? = null

    /**
     * The buffer is read from its current position to its limit, so the position advances to the
     * limit and the buffer is kept only as a reference.
     */
    internal constructor(
        byteBuffer: ByteBuffer, format: Int, width: Int, height: Int, rotation: Int = 0,
        timestamp: Long = 0L, strides: IntArray?
    ) : this(
        ByteArray(byteBuffer.remaining()).also { byteBuffer.get(it) },
        format,
        width,
        height,
        rotation, timestamp, strides
    ) {
        this.byteBuffer = byteBuffer
    }

    /**
     * The byte array is empty: the pixels live only in the stored bitmap, which the exports use.
     */
    constructor(bitmap: Bitmap, timestamp: Long = 0L) : this(
        ByteArray(0),
        ImageFormat.NV21,
        bitmap.width,
        bitmap.height,
        timestamp = timestamp,
        strides = null
    ) {
        this.bitmap = bitmap
    }

    private companion object {
        /**
         * Handler for processing data
         */
        val handler by lazy {
            // The thread is started once, on first use of the handler, and the conversions of all
            // frames run on it in post order.
            val thread = HandlerThread("YuvImageThread")
            thread.start()
            WeakHandler(thread.looper)
        }
    }

    /**
     * Write the frame to bitmap
     *
     * @param cutRegion ignored, the whole frame is converted
     * @param quality the export quality 0 to 100 (as in [YuvImage.compressToJpeg]
     * @param onSuccess called when the bitmap has been decoded successfully
     * @param onError called when and error occurs, containing the description
     */
    override fun writeToBitmap(
        cutRegion: Rect,
        quality: Int,
        onSuccess: (Bitmap) -> Unit,
        onError: (String) -> Unit
    ) {
        // Conversion runs off the caller's thread, and both callbacks are invoked on the handler
        // thread, not the caller's.
        handler.post {
            try {
                // A frame made from a bitmap hands that bitmap on.
                this.bitmap?.let { onSuccess(it); return@post }
                val stream = ByteArrayOutputStream()
                // The whole frame is always compressed, so the crop region passed in has no effect
                // here.
                compressToJpeg(Rect(0, 0, frameWidth, frameHeight), quality, stream)
                val bitmap =
                    decodeSampledBitmapFromResource(stream.toByteArray(), frameWidth, frameHeight)
                stream.flush()
                stream.close()
                onSuccess(bitmap)
            } catch (t: Throwable) {
                // Every throwable, including out of memory, is reported through the error callback
                // instead of propagating.
                onError(t.message ?: "Error converting YUV to bitmap")
            }
        }
    }

    /**
     * Write the frame to a file
     * NB use the handler thread
     * @param cutRegion the region of the image to be stored
     * @param quality the export quality 0 to 100 (as in [YuvImage.compressToJpeg]
     * @param onSuccess called when the file has been written successfully passing the file
     * @param onError called when and error occurs, containing the description
     */
    override fun writeToFile(
        path: String,
        cutRegion: Rect,
        quality: Int,
        onSuccess: (File) -> Unit,
        onError: (String) -> Unit
    ) {
        handler.post {
            try {
                // Missing parent directories are created first; an existing file is overwritten by
                // the stream.
                val file = File(path)
                file.parentFile?.mkdirs()
                file.createNewFile()
                FileOutputStream(file).use { fOut ->
                    // Unlike the bitmap path, only the given region is compressed.
                    val bitmap = this.bitmap
                    if (bitmap == null) compressToJpeg(cutRegion, quality, fOut)
                    else Bitmap.createBitmap(bitmap, cutRegion.left, cutRegion.top, cutRegion.width(), cutRegion.height())
                        .compress(Bitmap.CompressFormat.JPEG, quality, fOut)
                    fOut.flush()
                }
                onSuccess(file)
            } catch (t: Throwable) {
                onError(t.message ?: "Error converting YUV to bitmap")
            }
        }
    }

    /**
     * Decode a data array to a sampled bitmap
     * @param frame the frame data
     * @param reqWidth the bitmap width
     * @param reqHeight the bitmap height
     */
    private fun decodeSampledBitmapFromResource(
        frame: ByteArray, reqWidth: Int,
        reqHeight: Int
    ): Bitmap {
        val options = Options()
        // The first pass reads only the JPEG dimensions without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(frame, 0, frame.size, options)
        // Because the requested size equals the frame size, the sample size normally stays 1.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeByteArray(frame, 0, frame.size, options)
    }

    /**
     * Calculate the sample size from bitmap options
     * @param options the bitmap options
     * @param reqWidth the bitmap width
     * @param reqHeight the bitmap height
     */
    private fun calculateInSampleSize(options: Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        // The sample size only doubles while both halved dimensions still exceed the request.
        // Example: 1920x1080 requested at 480x270 gives 4.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}
