/*
 * Callbacks reporting view size changes, the first rendered frame, captured frames and rendering
 * state changes.
 */
package com.privator.core_av.view

import android.graphics.Bitmap

interface OnViewStatusObserver {
    fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int)
    fun onFirstFrameRendered()
    /**
     * The captured frame may be null.
     */
    fun onFrameCaptured(bitmap: Bitmap?)
    fun onRenderingStarted()
    fun onRenderingStopped()
    fun onRenderingPaused()
}
