package com.privator.core_av.capturer.video.provider.camera

import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.capturer.internal.video.provider.camera.CameraFrameProviderImpl
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import java.lang.ref.WeakReference

/**
 * Provides frames from android camera device
 */
interface CameraFrameProvider : FrameProvider {

    /**
     * Current camera feeder
     */
    val currentCameraFeeder: CameraVideoFeeder

    /**
     * List of front camera feeders
     */
    val frontCameraFeeders: List<CameraVideoFeeder>

    /**
     * List of back camera feeders
     */
    val backCameraFeeders: List<CameraVideoFeeder>

    /**
     * Sets the camera to be used for video capturing
     *
     * @param feederCamera to be used
     * @param cameraFeederChangeListener listener to be notified with device changes
     * @return the [CameraFrameProvider] instance
     * @see [onFailure]
     */
    fun setVideoFeeder(
        feederCamera: CameraVideoFeeder,
        cameraFeederChangeListener: CameraFeederChangeListener? = null
    ): CameraFrameProvider

    /**
     * Switch between camera devices
     *
     * @param cameraFeederChangeListener listener to be notified with device changes
     * @return the [CameraFrameProvider] instance
     * @see [onFailure]
     */
    fun switchVideoFeeder(cameraFeederChangeListener: CameraFeederChangeListener? = null): CameraFrameProvider

    /**
     * Returns the supported capture quality nearest to the provided quality
     *
     * @param desiredFrameQuality the quality to match
     * @return the quality matched
     */
    fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality

    /**
     * Holds at most one camera provider process-wide; the weak reference lets a provider be
     * collected once nothing else holds it, so the cache never keeps an activity alive.
     */
    companion object {
        /**
         * The last current used camera provider
         */
        private var currentProvider: WeakReference<CameraFrameProvider>? = null

        /**
         * Returns a new frame provider or the current used one if still available
         *
         * @param context the current context
         * @return [CameraFrameProvider]
         */
        internal fun get(context: AppCompatActivity): CameraFrameProvider {
            // Reuse needs both a live reference and state STARTED; a stopped or collected provider
            // is replaced by a new one bound to the given activity. The passed activity is ignored
            // when the cached provider is reused, so that provider stays bound to the activity it
            // was created with.
            return currentProvider?.get()?.takeIf { it.state == State.STARTED }
                ?: CameraFrameProviderImpl(context).apply { currentProvider = WeakReference(this) }
        }
    }

}
