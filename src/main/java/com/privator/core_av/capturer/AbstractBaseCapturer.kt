package com.privator.core_av.capturer

import android.support.v7.app.AppCompatActivity
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder
import com.privator.core_av.Stream
import java.lang.ref.WeakReference

/**
 * Base capturer
 */
abstract class AbstractBaseCapturer<T>(context: AppCompatActivity) {

    /**
     * Capturer state
     */
    var state: CapturerState =
            CapturerState.DESTROYED
        /**
         * Only the lifecycle methods below change the state; a new capturer starts as DESTROYED,
         * so start() is the only transition out of it.
         */
        private set

    /**
     * Local stream
     */
    var stream: Stream? = null
        internal set

    /**
     * Observers are dropped in destroy(), so they must be added again after a restart.
     */
    protected var observers = CapturerObservable()

    /**
     * Weak context reference
     */
    protected open var mContext: WeakReference<AppCompatActivity>? = null

    init {
        // Held weakly so the capturer does not keep the activity alive once it is finished.
        mContext = WeakReference(context)

        LifecyleBinder.bind(context, object : LifecycleEvents {
            override fun create() {}
            override fun start() {}
            override fun resume() {}
            override fun pause() {}
            override fun stop() {}

            override fun destroy() {
                // Releases the capturer when the activity is destroyed; destroy() returns at once
                // if the capturer is already DESTROYED.
                this@AbstractBaseCapturer.destroy()
            }

        })
    }

    /**
     * Add a {@link CapturerObserver} to capturer object
     *
     * @param observer observer
     * @return current capturer instance
     */
    fun addCapturerObserver(observer: CapturerObserver): T {
        observers.addObserver(observer)
        // Unchecked cast: T must be the concrete subclass, as in CapturerAV :
        // AbstractBaseCapturer<CapturerAV>.
        return this as T
    }

    /**
     * Remove a {@link CapturerObserver} from the capturer object
     *
     * @param observer observer
     * @return current capturer instance
     */
    fun removeCapturerObserver(observer: CapturerObserver): T {
        observers.removeObserver(observer)
        return this as T
    }

    /**
     * Clear all retained resources used in activity
     *
     * @return current capturer instance
     */
    fun destroy(): T {
        // Calling destroy twice does nothing the second time. After destroy the context reference
        // is null, so a restarted capturer has no mContext.
        if (state != CapturerState.DESTROYED) {
            destroyCapturer()
            observers.removeAllObservers()
            mContext?.clear()
            mContext = null
            state = CapturerState.DESTROYED
        }
        return this as T
    }

    /**
     * Pause capture. Only a running capturer is paused.
     *
     * @return current capturer instance
     */
    fun pause(): T {
        if (state != CapturerState.RUNNING)
            return this as T

        pauseCapturer()

        state = CapturerState.PAUSED
        return this as T
    }

    /**
     * Starts the capturer
     *
     * @return current capturer instance
     */
    fun start(): T {
        // Start only runs from DESTROYED; calling it while RUNNING or PAUSED returns without
        // effect, and a paused capturer must use resume().
        if (state != CapturerState.DESTROYED)
            return this as T
        startCapturer()
        // State is set after startCapturer returns, so an exception there leaves the state
        // DESTROYED.
        state = CapturerState.RUNNING
        return this as T

    }

    /**
     * Resume the capturer. Only a paused capturer is resumed.
     *
     * @return current capturer instance
     */
    fun resume(): T {
        if (state != CapturerState.PAUSED)
            return this as T

        resumeCapturer()

        state = CapturerState.RUNNING
        return this as T
    }

    protected abstract fun startCapturer()
    protected abstract fun pauseCapturer()
    protected abstract fun resumeCapturer()
    protected abstract fun destroyCapturer()
}
