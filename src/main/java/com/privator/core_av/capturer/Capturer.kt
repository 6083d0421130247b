/*
 * Keeps one shared instance per capturer kind (audio-only, camera, screen, camera with audio,
 * screen with audio) and counts how often each kind was requested, so repeated gets return the
 * same object. get sends CapturerOptions to a per-kind getter, which raises that kind's count and
 * then returns the cached instance or builds one from sources already owned by a related capturer,
 * so one camera, screen or microphone is shared. release lowers the count and destroys a capturer
 * only when neither its own kind nor the partner kind that shares its source is still requested,
 * then cascades to that partner. An observer registered when the registry is first used releases
 * and forgets any capturer that reports an error. get, release and destroy read
 * PrivatorCoreAV.instance with !!, so the core must exist before they are called.
 */
package com.privator.core_av.capturer

import android.annotation.SuppressLint
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.audiocapture.AudioCapturerImpl
import com.privator.core_av.capturer.audiocapture.AudioSourceProvider
import com.privator.core_av.capturer.audiovideocapture.AudioVideoCameraCapturer
import com.privator.core_av.capturer.audiovideocapture.AudioVideoCameraCapturerImpl
import com.privator.core_av.capturer.audiovideocapture.AudioVideoCapturerProvider
import com.privator.core_av.capturer.audiovideocapture.AudioVideoScreenCapturer
import com.privator.core_av.capturer.audiovideocapture.AudioVideoScreenCapturerImpl
import com.privator.core_av.capturer.source.CapturerVideoSource
import com.privator.core_av.capturer.camera.CameraCapturer
import com.privator.core_av.capturer.camera.CapturerCameraVideoSource
import com.privator.core_av.capturer.source.screen.CapturerScreenVideoImpl
import com.privator.core_av.capturer.source.screen.CapturerScreenVideoSource
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.CameraVideoCapturer
import org.webrtc.ScreenCapturerAndroid

/**
 * Capturer interface
 *
 */
interface Capturer {

    /**
     * Get the Capturer unique id
     */
    val id: String

    /**
     * Get the capturer state
     */
    val state: CapturerState

    /**
     * Get/set the Stream derived from this Capturer.
     */
    var stream: Stream?

    /**
     * Check if the capturer is running (resumed or started)
     */
    fun isRunning(): Boolean = state == CapturerState.RESUMED || state == CapturerState.STARTED

    /**
     * Resume the capturer.
     */
    fun resume()

    /**
     * Start the capturer.
     */
    fun start()

    /**
     * Pause the capturer.
     */
    fun pause()

    /**
     * Destroy the [Capturer].
     */
    fun destroy()

    /**
     * All slots and counters live in this companion and are shared by every caller; a slot stays
     * non-null from the get that fills it until a release destroys it or forget clears it.
     */
    companion object Registry {

        // Audio-only slot; when a combined capturer is built, it is handed this instance as its
        // audio source in preference to the other combined capturer.
        private var mAudioCapturer: AudioSourceProvider? = null

        // Standalone camera slot, also handed to a new combined camera capturer as its video part.
        private var mVideoCameraCapturer: CapturerVideoSource? = null

        // Standalone screen slot, also handed to a new combined screen capturer as its video part.
        private var mVideoScreenCapturer: CapturerVideoSource? = null

        private var mAudioVideoScreenCapturer: AudioVideoCapturerProvider? = null

        private var mAudioVideoCameraCapturer: AudioVideoCapturerProvider? = null

        // Each request count goes up on every get of its kind, including gets served from the
        // cache, goes down once per release but never below zero, and is reset to zero by forget.
        var cameraCapturerRequestsCount: Int = 0
            private set

        var audioCapturerRequestsCount: Int = 0
            private set

        var screenCapturerRequestsCount: Int = 0
            private set

        var audioVideoScreenCapturerRequestCount: Int = 0
            private set

        var audioVideoCameraCapturerRequestCount: Int = 0
            private set

        // Every newly built capturer is attached to this observable through setObservable; cached
        // ones are returned without re-attaching.
        private val observers = CapturerObservable()

        // Only errors are acted on; pause, resume and start events are ignored here.
        private val observer: CapturerObserver = object : CapturerObserver {
            override fun onCapturerPaused(capturer: Capturer) {}
            override fun onCapturerResumed(capturer: Capturer) {}
            override fun onCapturerStarted(capturer: Capturer, stream: Stream) {}
            override fun onCapturerError(capturer: Capturer, error: CapturerException) {
                // Every request of the failed capturer is given back, not just one; it leaves its
                // slot even while a partner still holds their shared source.
                repeat(audioCapturerRequestsCount + cameraCapturerRequestsCount + screenCapturerRequestsCount +
                        audioVideoScreenCapturerRequestCount + audioVideoCameraCapturerRequestCount) {
                    // The sum of all counts is only an upper bound on how many releases are
                    // needed; the membership check stops once a release has destroyed the capturer
                    // and cleared its slot.
                    if (capturer in getCapturers()) release(capturer)
                }
                // Clears the slot and zeroes its count even if releases stopped early because a
                // partner kind kept the capturer alive.
                forget(capturer)
            }
        }

        init {
            // The init block runs on first access to the companion, so this observer is added
            // before any capturer exists.
            addCapturerObserver(observer)
        }

        // The count is raised before the cache check, so a cached return also counts. For example,
        // two gets with camera=true and audio=false leave cameraCapturerRequestsCount at 2 but
        // build only one CameraCapturer.
        private fun getVideoCameraCapturer(context: AppCompatActivity, withAudio: Boolean): Capturer {
            if (withAudio) audioVideoCameraCapturerRequestCount++ else cameraCapturerRequestsCount++
            if (withAudio && mAudioVideoCameraCapturer != null) return mAudioVideoCameraCapturer!!
            if (!withAudio && mVideoCameraCapturer != null) return mVideoCameraCapturer!!
            // A new combined capturer takes its audio from the audio-only slot, or else from the
            // combined screen capturer, and takes the standalone camera capturer if one exists, so
            // no second device source is opened.
            return (if (withAudio) AudioVideoCameraCapturerImpl(
                context,
                mAudioCapturer ?: mAudioVideoScreenCapturer,
                mVideoCameraCapturer
            ).also {
                mAudioVideoCameraCapturer = it
            } else CameraCapturer(
                context,
                null,
                videoSource = mAudioVideoCameraCapturer?.childVideoCapturer?.videoSource,
                videoCapturer = mAudioVideoCameraCapturer?.childVideoCapturer?.videoCapturer as? CameraVideoCapturer
            ).also {
                // A standalone camera capturer built while a combined one exists reuses that
                // capturer's child video source and its capturer, if the capturer is a
                // CameraVideoCapturer; with no combined capturer, both arguments are null.
                mVideoCameraCapturer = it
            }).setObservable(observers)
        }

        // get suppresses the NewApi lint check, so callers must make sure the device is on
        // Lollipop or later before requesting screenShare.
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        private fun getVideoScreenCapturer(context: AppCompatActivity, withAudio: Boolean): Capturer {
            if (withAudio) audioVideoScreenCapturerRequestCount++ else screenCapturerRequestsCount++
            if (withAudio && mAudioVideoScreenCapturer != null) return mAudioVideoScreenCapturer!!
            if (!withAudio && mVideoScreenCapturer != null) return mVideoScreenCapturer!!
            // Same as the camera path, except that audio comes from the audio-only slot or else
            // from the combined camera capturer, and the video part is the standalone screen
            // capturer.
            return (if (withAudio) AudioVideoScreenCapturerImpl(
                context,
                mAudioCapturer ?: mAudioVideoCameraCapturer,
                mVideoScreenCapturer
            ).also {
                // The new capturer is stored in its slot before setObservable runs, so
                // getCapturers sees it even if attaching the observers fails.
                mAudioVideoScreenCapturer = it
            } else CapturerScreenVideoImpl(
                context,
                null,
                videoSource = mAudioVideoScreenCapturer?.childVideoCapturer?.videoSource,
                videoCapturer = mAudioVideoScreenCapturer?.childVideoCapturer?.videoCapturer as? ScreenCapturerAndroid
            ).also { mVideoScreenCapturer = it }).setObservable(observers)
        }

        // A new audio-only capturer borrows the audio source of the combined screen capturer
        // first, then that of the combined camera capturer, or gets null when neither exists.
        private fun getAudioCapturer(context: AppCompatActivity): Capturer {
            audioCapturerRequestsCount++
            return if (mAudioCapturer != null) mAudioCapturer!!
            else AudioCapturerImpl(
                context,
                null,
                audioSource = mAudioVideoScreenCapturer?.childAudioCapturer?.audioSource
                    ?: mAudioVideoCameraCapturer?.childAudioCapturer?.audioSource
            ).also {
                mAudioCapturer = it
            }.setObservable(observers)
        }

        // Returns a new list on each call, in a fixed slot order; release and the error observer
        // use it to check whether a capturer still holds a slot.
        fun getCapturers(): List<Capturer> {
            val capturers = ArrayList<Capturer>()
            if (mAudioCapturer != null) capturers.add(mAudioCapturer!!)
            if (mVideoCameraCapturer != null) capturers.add(mVideoCameraCapturer!!)
            if (mVideoScreenCapturer != null) capturers.add(mVideoScreenCapturer!!)
            if (mAudioVideoScreenCapturer != null) capturers.add(mAudioVideoScreenCapturer!!)
            if (mAudioVideoCameraCapturer != null) capturers.add(mAudioVideoCameraCapturer!!)
            return capturers
        }

        /**
         * Get the right [Capturer] kind for the given [CapturerOptions].
         */
        @SuppressLint("NewApi")
        fun get(context: AppCompatActivity, options: CapturerOptions): Capturer {
            // Throws if the core has not been created, before any count changes.
            val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
            coreAV.logger?.info(CoreLogger.CAPTURER, message = "get capturer...")
            coreAV.logger?.debug(CoreLogger.CAPTURER, message = "get capturer with options $options")
            coreAV.logger?.debug(
                CoreLogger.CAPTURER,
                message = "existing capturers camera=$cameraCapturerRequestsCount, audio=$audioCapturerRequestsCount, screen=$screenCapturerRequestsCount, audioCamera=$audioVideoCameraCapturerRequestCount, audioScreen=$audioVideoScreenCapturerRequestCount"
            )
            // Precedence: camera wins over screenShare when both are set. options.audio only picks
            // the combined variant of camera or screen; with neither flag set, an audio-only
            // capturer is returned.
            return when {
                options.camera -> getVideoCameraCapturer(context, options.audio)
                options.screenShare -> getVideoScreenCapturer(context, options.audio)
                else -> getAudioCapturer(context)
            }
        }

        /**
         * Add a [CapturerObserver].
         */
        fun addCapturerObserver(capturerObserver: CapturerObserver) {
            observers.addObserver(capturerObserver)
        }

        /**
         * Remove a previously added [CapturerObserver].
         */
        fun removeCapturerObserver(capturerObserver: CapturerObserver) {
            observers.removeObserver(capturerObserver)
        }

        /**
         * Remove all previously set [CapturerObserver].
         */
        fun removeAllObservers() {
            observers.removeAllObservers()
        }

        /**
         * Release a [Capturer]
         *
         * @param capturer the capturer to release
         */
        fun release(capturer: Capturer) {
            val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
            coreAV.logger?.info(CoreLogger.CAPTURER, message = "releasing capturer...")
            coreAV.logger?.debug(CoreLogger.CAPTURER, message = "releasing $capturer")
            coreAV.logger?.debug(
                CoreLogger.CAPTURER,
                message = "existing capturers camera=$cameraCapturerRequestsCount, audio=$audioCapturerRequestsCount, screen=$screenCapturerRequestsCount, audioCamera=$audioVideoCameraCapturerRequestCount, audioScreen=$audioVideoScreenCapturerRequestCount"
            )
            // A capturer no longer in its slot (destroyed with its activity, or released) holds no
            // request to give back.
            if (capturer !in getCapturers()) return
            // Kotlin takes the first matching branch, so the combined types are tested before the
            // single-source types.
            when (capturer) {
                is AudioVideoCameraCapturer -> {
                    // The guard keeps the count from going negative when release is called more
                    // often than get.
                    if (audioVideoCameraCapturerRequestCount > 0)
                        audioVideoCameraCapturerRequestCount--
                    if (cameraCapturerRequestsCount == 0 && audioVideoCameraCapturerRequestCount == 0) {
                        // The combined capturer destroys its own audio and video children. A
                        // standalone camera capturer whose last release waited for this one (they
                        // share the camera) is released with it; a standalone audio capturer is
                        // still requested, so it keeps running.
                        mVideoCameraCapturer?.let { release(it) }
                        capturer.destroy()
                        // Clearing the slot removes the capturer from getCapturers, so any later
                        // release of the same object returns at the top.
                        mAudioVideoCameraCapturer = null
                    }
                }
                is AudioVideoScreenCapturer -> {
                    if (audioVideoScreenCapturerRequestCount > 0)
                        audioVideoScreenCapturerRequestCount--
                    if (screenCapturerRequestsCount == 0 && audioVideoScreenCapturerRequestCount == 0) {
                        // Mirrors the camera case: a standalone screen capturer still in its slot
                        // is released along with the combined one.
                        mVideoScreenCapturer?.let { release(it) }
                        capturer.destroy()
                        mAudioVideoScreenCapturer = null
                    }
                }
                is CapturerCameraVideoSource -> {
                    if (cameraCapturerRequestsCount > 0)
                        cameraCapturerRequestsCount--
                    if (cameraCapturerRequestsCount == 0 && audioVideoCameraCapturerRequestCount == 0) {
                        // The capturer is destroyed before its slot is cleared; the release of the
                        // combined capturer that follows finds this slot already empty.
                        capturer.destroy()
                        mVideoCameraCapturer = null
                        // A combined camera capturer whose last release waited for this one goes too.
                        mAudioVideoCameraCapturer?.let { release(it) }
                    }
                }
                is AudioSourceProvider -> {
                    // Only this kind's own count is lowered here; whether to destroy also depends
                    // on both combined counts.
                    if (audioCapturerRequestsCount > 0) audioCapturerRequestsCount--
                    // A combined capturer may run on this one's audio source, so the last release
                    // waits for the combined ones too.
                    if (audioCapturerRequestsCount == 0 && audioVideoCameraCapturerRequestCount == 0 && audioVideoScreenCapturerRequestCount == 0) {
                        // Destroyed only when no audio-only request and no combined request of
                        // either kind remain, because either combined capturer may be using this
                        // audio source.
                        capturer.destroy()
                        mAudioCapturer = null
                    }
                }
                is CapturerScreenVideoSource -> {
                    if (screenCapturerRequestsCount > 0) screenCapturerRequestsCount--
                    if (screenCapturerRequestsCount == 0 && audioVideoScreenCapturerRequestCount == 0) {
                        // Same rule as the camera case: the screen capturer stays alive while the
                        // combined screen capturer, which shares the capture, is still requested.
                        capturer.destroy()
                        mVideoScreenCapturer = null
                        // Cascades to the combined screen capturer once the standalone one is
                        // gone.
                        mAudioVideoScreenCapturer?.let { release(it) }
                    }
                }
            }
            // A standalone audio capturer whose last release waited for the combined ones goes
            // once they are no longer requested.
            if (audioCapturerRequestsCount == 0 && capturer !== mAudioCapturer) mAudioCapturer?.let { release(it) }
        }

        /**
         * Drop [capturer] from its slot, with that slot's requests, so the next get builds a new
         * one. Called when the capturer fails or the activity it is bound to is destroyed.
         */
        internal fun forget(capturer: Capturer) {
            // Slots are matched by identity and the matching count is reset without destroying
            // anything; capturers in other slots that share this one's sources are left alone.
            if (mAudioCapturer === capturer) { mAudioCapturer = null; audioCapturerRequestsCount = 0 }
            if (mVideoCameraCapturer === capturer) { mVideoCameraCapturer = null; cameraCapturerRequestsCount = 0 }
            if (mVideoScreenCapturer === capturer) { mVideoScreenCapturer = null; screenCapturerRequestsCount = 0 }
            if (mAudioVideoScreenCapturer === capturer) { mAudioVideoScreenCapturer = null; audioVideoScreenCapturerRequestCount = 0 }
            if (mAudioVideoCameraCapturer === capturer) { mAudioVideoCameraCapturer = null; audioVideoCameraCapturerRequestCount = 0 }
        }

        /**
         * Release a [Capturer] by [CapturerOptions]
         *
         * @param options the [CapturerOptions] used to create capturer
         */
        fun releaseByOptions(options: CapturerOptions) {
            // Releases every outstanding request of one kind, not just one. The branches use the
            // same precedence as get, with the combined variants tested first. repeat reads the
            // count once at the start; for example, camera and audio with a count of 3 calls
            // release three times.
            when {
                options.camera && options.audio -> repeat(audioVideoCameraCapturerRequestCount) {
                    mAudioVideoCameraCapturer?.let {
                        release(it)
                    }
                }
                options.screenShare && options.audio -> repeat(audioVideoScreenCapturerRequestCount) {
                    mAudioVideoScreenCapturer?.let {
                        release(it)
                    }
                }
                // If a cascade has already cleared the slot, the ?.let skips the remaining passes.
                options.camera -> repeat(cameraCapturerRequestsCount) {
                    mVideoCameraCapturer?.let {
                        release(it)
                    }
                }
                options.screenShare -> repeat(screenCapturerRequestsCount) {
                    mVideoScreenCapturer?.let {
                        release(it)
                    }
                }
                else -> repeat(audioCapturerRequestsCount) {
                    mAudioCapturer?.let {
                        release(it)
                    }
                }
            }
        }

        /**
         * Release all capturers and remove all observers.
         */
        fun destroy() {
            // Like get and release, this needs the core instance and throws without it.
            val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
            coreAV.logger?.info(CoreLogger.CAPTURER, message = "destroy all capturers...")
            coreAV.logger?.debug(
                CoreLogger.CAPTURER,
                message = "existing capturers camera=$cameraCapturerRequestsCount, audio=$audioCapturerRequestsCount, screen=$screenCapturerRequestsCount, audioCamera=$audioVideoCameraCapturerRequestCount, audioScreen=$audioVideoScreenCapturerRequestCount"
            )
            // Audio-only is drained first. While a combined capturer is requested it waits, and
            // goes with the last combined one below.
            repeat(audioCapturerRequestsCount) { mAudioCapturer?.let { release(it) } }
            // The camera and screen counts are drained next. While a combined capturer of the same
            // kind is still requested, the standalone capturer stays in its slot and is released
            // with it below.
            repeat(cameraCapturerRequestsCount) { mVideoCameraCapturer?.let { release(it) } }
            repeat(screenCapturerRequestsCount) { mVideoScreenCapturer?.let { release(it) } }
            // The combined kinds are drained last. Their final releases also release the waiting
            // standalone and audio-only capturers, and later repeat passes find the emptied slots
            // and skip them.
            repeat(audioVideoCameraCapturerRequestCount) { mAudioVideoCameraCapturer?.let { release(it) } }
            repeat(audioVideoScreenCapturerRequestCount) { mAudioVideoScreenCapturer?.let { release(it) } }
            // Observers are removed only after every release above has run.
            removeAllObservers()
        }
    }
}
