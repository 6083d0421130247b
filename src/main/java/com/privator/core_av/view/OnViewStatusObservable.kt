package com.privator.core_av.view

import android.graphics.Bitmap
import com.privator.core_av.util.AbstractObservable
import com.privator.core_av.logging.executeOnMainThread

/**
 * Wraps a set of [OnViewStatusObserver] to notify them on the main thread through the core AV
 * executor.
 */
class OnViewStatusObservable : AbstractObservable<OnViewStatusObserver>(), OnViewStatusObserver {

    /**
     * Notifies the observers when the view size has changed.
     */
    override fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int) {
        // Dispatch moves to the core AV executor, so observers never run on the caller's thread
        // and the values are captured for later delivery.
        executeOnMainThread(coreAV.executor) { observers.forEach { it.onViewSizeChanged(width, height, rotationDegree) } }
    }

    /**
     * Notifies the observers when the view rendering is paused.
     */
    override fun onRenderingPaused() {
        executeOnMainThread(coreAV.executor) { observers.forEach { it.onRenderingPaused() } }
    }

    /**
     * Notifies the observers when the view rendering starts - or is resumed.
     */
    override fun onRenderingStarted() {
        executeOnMainThread(coreAV.executor) { observers.forEach { it.onRenderingStarted() } }
    }

    /**
     * Notifies the observers when the view rendering stops.
     */
    override fun onRenderingStopped() {
        executeOnMainThread(coreAV.executor) { observers.forEach { it.onRenderingStopped() } }
    }

    /**
     * Notifies the observers when the first frame has been rendered.
     */
    override fun onFirstFrameRendered() {
        executeOnMainThread(coreAV.executor) { observers.forEach { it.onFirstFrameRendered() } }
    }

    /**
     * Notifies the observers when a frame has been captured.
     *
     * @param bitmap the captured frame.
     */
    override fun onFrameCaptured(bitmap: Bitmap?) {
        // The bitmap reference is passed as is and may be null; observers receive that same object
        // later on the main thread.
        executeOnMainThread(coreAV.executor) { observers.forEach { it.onFrameCaptured(bitmap) } }
    }
}
