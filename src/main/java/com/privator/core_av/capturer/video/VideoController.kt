package com.privator.core_av.capturer.video

import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.FieldProperty
import com.privator.android_common.observer.BaseObserverCollection
import com.privator.core_av.Stream
import com.privator.core_av.capturer.internal.video.DefaultVideoController
import com.privator.core_av.capturer.video.VideoController.State
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.concurrent.Executors

/**
 * Interface describing the frame capturer
 */
interface VideoController<out P : FrameProvider, out D : FrameDispatcher> {

    /**
     * Describes the possible status of a video controller [VideoController]
     */
    enum class State {
        DISPOSED,
        FAILED,
        INITIALIZING,
        INITIALIZED,
        STARTED,
        STOPPED,
    }

    /**
     * Enable/disable video
     */
    var videoEnabled: Boolean

    /**
     * Status of the video controller [State]
     * @return current video controller status
     */
    val state get() = mState

    /**
     * Get the frame provider
     * @return frame provider
     */
    val frameProvider: P

    /**
     * Get the frame dispatcher
     * @return frame dispatcher
     */
    val frameDispatcher: D?

    /**
     * On initialization controller.
     */
    fun onInit()

    /**
     * On start controller.
     */
    fun onStart()

    /**
     * On stop controller.
     */
    fun onStop()

    /**
     * On dispose controller.
     */
    fun onDispose()

    /**
     * On failure controller.
     */
    fun onFailure()

    /**
     * Caches controllers so the same provider type and stream share one started controller.
     */
    companion object {
        private val videoControllers = HashMap<String, WeakReference<VideoController<*, *>>>()
        // For example, a ScreenFrameProvider with a stream hash of 42 uses the key
        // "ScreenFrameProvider42". A cached controller is reused only while STARTED; otherwise a
        // new DefaultVideoController replaces it.
        fun get(frameProvider: FrameProvider, frameDispatcher: FrameDispatcher?, stream: Stream): VideoController<*, *> {
            // Key built from the frame provider class name and the stream hash code
            val id = frameProvider.javaClass.simpleName + stream.hashCode()
            // if a controller is found and it's started return it, else create a new one
            val controller = videoControllers[id]
                ?.get()
                ?.takeIf { it.state == State.STARTED }
                ?: DefaultVideoController(frameProvider, frameDispatcher, stream)

            // The key is removed first so the fresh weak reference replaces the old entry.
            videoControllers.remove(id)
            // Save controller instances with string id of the frame provider and the stream hash code
            videoControllers[id] = WeakReference(controller)

            return controller
        }
    }
}

/**
 * Per-instance state kept outside the interface; a new controller reads as DISPOSED.
 */
private var VideoController<*, *>.mState by FieldProperty<VideoController<*, *>, State> { State.DISPOSED }

// Observers are reached through a proxy backed by a main looper handler
var VideoController<*, *>.observers: VideoControllerObserverCollection by FieldProperty<VideoController<*, *>, VideoControllerObserverCollection> {
    // State changes are delivered through the main looper handler.
    val handler = WeakHandler(Looper.getMainLooper())
    val service = Executors.newSingleThreadExecutor()
    // The proxy forwards each VideoControllerObserver call to every registered observer.
    if (service != null) Proxy.newProxyInstance(
        VideoControllerObserverCollection::class.java.classLoader,
        arrayOf(VideoControllerObserverCollection::class.java),
        BaseObserverCollection<VideoControllerObserver>(handler, service)
    ) as VideoControllerObserverCollection
    else Proxy.newProxyInstance(
        VideoControllerObserverCollection::class.java.classLoader,
        arrayOf(VideoControllerObserverCollection::class.java),
        BaseObserverCollection<VideoControllerObserver>(handler)
    ) as VideoControllerObserverCollection
}

/**
 * Call this method to initialize the controller and prepare all internal resources
 */
fun VideoController<*, *>.init() {

    // Initialization only proceeds from DISPOSED, so FAILED controllers cannot be reinitialized.
    if (mState != State.DISPOSED) return

    // Observers see INITIALIZING before onInit runs, then INITIALIZED once it returns.
    mState = State.INITIALIZING
    observers.onStateChanged(mState)

    onInit()

    mState = State.INITIALIZED
    observers.onStateChanged(mState)
}

/**
 * Call this method to start the video controller. This will cause a change of state (INITIALIZED/STOPPED->STARTED)
 */
fun VideoController<*, *>.start() {

    // Start is allowed only from INITIALIZED or STOPPED. DISPOSED, FAILED, INITIALIZING and
    // STARTED are all ignored.
    if (mState != State.STOPPED && mState != State.INITIALIZED) return

    mState = State.STARTED

    onStart()

    // Observers are told only after onStart has returned.
    observers.onStateChanged(mState)
}

/**
 * Call this method to stop the video controller. This will cause a change in status (STARTED->STOPPED)
 */
fun VideoController<*, *>.stop() {

    // Stop is valid only while STARTED.
    if (mState != State.STARTED) return

    mState = State.STOPPED

    onStop()

    observers.onStateChanged(mState)
}

/**
 * Call this method to dispose the controller entirely. This will cause a change in status (*->DISPOSED)
 */
fun VideoController<*, *>.dispose() {

    val newState = State.DISPOSED

    // Dispose is skipped when already disposed, but it still runs from FAILED.
    if (mState == newState) return

    mState = newState

    onDispose()

    observers.onStateChanged(mState)
    // Observers are cleared after the final notification, so they receive DISPOSED first.
    observers.clear()
}

/**
 * Call this method on an initialization/capture error
 */
fun VideoController<*, *>.fail() {

    val newState = State.FAILED

    // Repeated failures notify only once.
    if (mState == newState) return

    mState = newState

    onFailure()

    observers.onStateChanged(mState)
    // After a failure no further notifications reach the old observers.
    observers.clear()
}
