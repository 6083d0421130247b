/*
 * Acts as the WebRTC capturer observer placed in front of a video source, passing start, stop and
 * frame events on to the source's own observer. When onCapturerStopped arrives and neither flag is
 * set, a single-thread scheduler runs FramePoster. FramePoster hops onto the surface texture
 * helper's handler, which wraps one shared texture buffer in a timestamped frame and sends it
 * through onFrameCaptured. onCapturerStarted clears both flags and cancels that schedule.
 * markStopped also shuts the scheduler down.
 */
package com.privator.core_av.capturer.impl

import android.graphics.Matrix
import android.os.SystemClock
import com.privator.android_common.cached
import com.privator.android_common.getValue
import com.privator.android_common.setValue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.YuvConverter

/*
 * Forwards captured frames to the video source. While the capturer is stopped
 * and neither paused nor marked as stopped, a 480x640 texture frame is
 * delivered every 33 ms instead.
 */
internal class WebRtcFrameCapturer
(val videoSource: VideoSource?, val surfaceTextureHelper: SurfaceTextureHelper?) :
    CapturerObserver {

    private val executorCache = cached { Executors.newSingleThreadScheduledExecutor() }
    private var exec: ScheduledExecutorService? by executorCache
    private var scheduledFuture: ScheduledFuture<*>? = null

    // Checked only in onCapturerStopped: while either flag is true, no placeholder schedule
    // starts. onCapturerStarted clears both flags.
    private var stopped = false
    private var paused = false


    // Built on the first placeholder frame, so surfaceTextureHelper and its handler must be
    // non-null by then. Every later frame reuses this one buffer.
    private val textureBufferLazy: Lazy<TextureBufferImpl> = lazy {
        TextureBufferImpl(
            480,
            640,
            VideoFrame.TextureBuffer.Type.RGB,
            0,
            Matrix(),
            surfaceTextureHelper!!.handler!!,
            YuvConverter(),
            /* releaseCallback = */ null
        )
    }

    private val videoBuffer: TextureBufferImpl by textureBufferLazy

    inner class TimestampedFrame internal constructor(timestampNs: Long) :
        VideoFrame(videoBuffer, /* rotation = */ 0, timestampNs)

    private fun createFramePoster(): Runnable {
        return FramePoster()
    }

    private inner class FramePoster : Runnable {
        /**
         * Runs on the scheduler thread and only posts, so building and delivering the frame happen
         * on the helper's handler thread. The tick is dropped if the helper or its handler is
         * null.
         */
        override fun run() {
            surfaceTextureHelper?.handler?.post(FrameDeliveryTask())
        }

        private inner class FrameDeliveryTask : Runnable {
            override fun run() {
                // Milliseconds become nanoseconds, for example 1500 ms becomes 1,500,000,000 ns,
                // so the timestamps only have millisecond resolution.
                val frame =
                    TimestampedFrame(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()))
                frame.retain()
                onFrameCaptured(frame)
                frame.release()
            }
        }
    }

    private fun cancelScheduled() {
        // With nothing scheduled, the `!!` failure is swallowed and the field is just cleared.
        runCatching {
            scheduledFuture!!.cancel(true)
        }
        scheduledFuture = null
    }

    override fun onCapturerStarted(success: Boolean) {
        // Leave the paused and stopped states and stop delivering the placeholder frames
        if (paused)
            paused = false
        stopped = false
        cancelScheduled()
        videoSource!!.capturerObserver.onCapturerStarted(success)
    }

    override fun onCapturerStopped() {
        if (stopped || paused)
            return
        // No initial delay, then one frame every 33 ms, which is about 30 frames per second.
        scheduledFuture = exec!!.scheduleAtFixedRate(createFramePoster(),0, 33, TimeUnit.MILLISECONDS);
    }

    override fun onFrameCaptured(frame: VideoFrame?) {
        // FrameDeliveryTask also calls this, so placeholder frames reach the source the same way
        // real frames do.
        videoSource!!.capturerObserver.onFrameCaptured(frame!!)
    }

    // Only affects later onCapturerStopped calls; it does not cancel a schedule that is already
    // running.
    fun markPaused() {
        paused = true
    }

    fun markStopped() {
        stopped = true
        // Stops placeholder delivery, and ends the scheduler's thread, before reporting the stop
        // downstream. A later read of exec creates a new scheduler.
        cancelScheduled()
        exec?.shutdown()
        exec = null
        videoSource!!.capturerObserver.onCapturerStopped()
    }

}
