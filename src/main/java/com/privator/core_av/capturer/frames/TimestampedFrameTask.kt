package com.privator.core_av.capturer.frames

import android.os.SystemClock
import java.util.concurrent.TimeUnit

/**
 * A frame task that generates a new timestamped frame
 *
 * @param observer the observer to source that created the frame
 */
internal class TimestampedFrameTask(private val observer: FrameSource.FrameSourceObserver) : Runnable {

    /**
     * Execute the task
     */
    override fun run() {

        // The timestamp comes from elapsedRealtime, which keeps counting during deep sleep and
        // never goes backwards, converted from milliseconds to nanoseconds, e.g. 1500 ms becomes
        // 1500000000 ns.
        val timeStampNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())
        TimedFrame(timeStampNs).let {
            observer.frameSource.onFrameCaptured(it)
            // The frame is released right after the synchronous callback, so a consumer must not
            // keep it beyond onFrameCaptured.
            it.release()
        }
    }
}
