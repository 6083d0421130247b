/*
 * Builds a bitmap filled with one color by painting a rectangle onto a Canvas backed by a new
 * ARGB_8888 bitmap.
 */
package com.privator.core_av.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

object BitmapUtils {

    /**
     * Creates a solid bitmap.
     *
     * @param width Width of the bitmap to create
     * @param height Height of the bitmap to create
     * @param color Color of the bitmap to create
     * @return created bitmap
     */
    fun createSolidBitmap(width: Int, height: Int, color: Int): Bitmap {
        // Create solid bitmap through canvas
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.color = color
        // The rectangle spans from the origin to the full width and height, so every pixel is
        // covered; a zero width or height already makes createBitmap throw.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        //unmark bitmap for density
        bitmap.density = Bitmap.DENSITY_NONE
        return bitmap
    }
}
