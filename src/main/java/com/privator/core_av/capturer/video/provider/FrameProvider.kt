package com.privator.core_av.capturer.video.provider

import androidx.annotation.CallSuper
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher

/**
 * Defines a [FrameProvider]
 *
 */
interface FrameProvider {

    /**
     * Define the possible states of the provider
     */
    enum class State {
        /**
         * A new provider reports DISPOSED, which is the only state from which init runs. STARTED
         * is reachable only from INITIALIZED or STOPPED.
         */
        DISPOSED, FAILED, INITIALIZING, INITIALIZED, STARTED, STOPPED
    }

    /**
     * Define a [FrameProvider] exception.
     */
    open class Exception(message: String) : RuntimeException(message)

    /**
     * Get the [State] of the [FrameProvider]
     */
    val state: State get() = mState

    /**
     * Set/Get the [FrameQuality] of the [FrameProvider]
     */
    var frameQuality: FrameQuality

    /**
     * Called to initialize the [FrameProvider] with the desired [FrameDispatcher]
     */
    @CallSuper
    fun onInit(frameDispatcher: FrameDispatcher) {
        // override me
    }

    /**
     * Called to capture a single still frame.
     */
    fun captureFrame(onCaptureFrameListener: CaptureFrameListener)

    /**
     * Called to start the [FrameProvider]
     */
    @CallSuper
    fun onStart(width: Int, height: Int, fps: Int) {
        // Has no state guard because start() sets STARTED only after its own checks. Overrides
        // must call super, or observers never hear of the start.
        observers.onStart(this)
    }

    /**
     * Add a [FrameProviderObserver]
     */
    fun addObserver(observer: FrameProviderObserver) { observers.add(observer) }

    /**
     * Remove a [FrameProviderObserver]
     */
    fun removeObserver(observer: FrameProviderObserver) { observers.remove(observer) }

    /**
     * Called to stop the [FrameProvider]
     */
    @CallSuper
    fun onStop() {
        // stop() sets STOPPED before calling this, so observers are notified only through stop().
        // A direct call in any other state does nothing.
        if (state != State.STOPPED) return
        observers.onStop(this)
    }

    /**
     * Called to dispose the [FrameProvider] and free all allocated resources
     */
    @CallSuper
    fun onDispose() {
        // dispose() sets DISPOSED first, then calls this, then clears the observers. Observers
        // therefore get onDispose once, before they are removed.
        if (state != State.DISPOSED) return
        observers.onDispose(this)
    }

    /**
     * Called when the [FrameProvider] fails
     */
    @CallSuper
    fun onFailure(exception: Exception) {
        // fail() sets FAILED before calling this, so only fail() reaches the observers.
        if (state != State.FAILED) return
        observers.onFailure(this, exception)
    }
}
