package com.privator.core_av.capturer.impl

import androidx.appcompat.app.AppCompatActivity
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerObservable
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerState
import com.privator.core_av.capturer.CapturerState.DESTROYED
import com.privator.core_av.capturer.CapturerState.PAUSED
import com.privator.core_av.capturer.CapturerState.RESUMED
import com.privator.core_av.capturer.CapturerState.STARTED
import java.lang.ref.WeakReference
import java.util.UUID

abstract class BaseCapturer<T : Capturer>(context: AppCompatActivity) : Capturer {

    /**
     * The id is generated on first read and then stays the same for this capturer's lifetime.
     */
    private val lazyId: Lazy<String> = lazy { UUID.randomUUID().toString() }
    override val id: String get() = lazyId.value

    /**
     * The state this capturer reports as [state]; subclasses change it here or through [setState].
     */
    protected var capturerState = CapturerState.DESTROYED
    override val state get() = capturerState
    protected fun setState(state: CapturerState) { capturerState = state }
    override var stream: Stream? = null

    @Transient
    protected var observable = CapturerObservable()
    /**
     * Requires the core singleton to exist before any capturer is built; otherwise construction
     * throws.
     */
    protected val core = PrivatorCoreAV.instance!! as PrivatorCoreAV
    /**
     * Held weakly so the capturer does not keep a finished activity alive.
     */
    protected open var activityRef: WeakReference<AppCompatActivity>? = WeakReference(context)

    init {
        // Destroy the capturer together with the activity it is bound to
        LifecyleBinder.bind(
            context, object: LifecycleEvents {
                override fun create() {}

                override fun start() {}

                override fun resume() {}

                override fun pause() {}

                override fun stop() {}

                override fun destroy() {
                    // Ties the capturer's lifetime to the bound activity: its destruction tears
                    // the capturer down too, and drops it from the registry so no later get hands
                    // it out again.
                    this@BaseCapturer.destroy()
                    Capturer.forget(this@BaseCapturer)
                }
            })
    }

    fun <T : Capturer> addObserver(observer: CapturerObserver): T {
        observable.addObserver(observer)
        // Unchecked cast to the caller's requested type; a mismatched T fails only where the
        // result is used.
        return this as T
    }

    /**
     * Routes this capturer's events to [observable] (the registry's shared one) instead of its own.
     */
    internal fun setObservable(observable: CapturerObservable): Capturer {
        this.observable = observable
        return this
    }

    fun <T : Capturer> removeObserver(observer: CapturerObserver): T {
        observable.removeObserver(observer)
        return this as T
    }

    override fun destroy() {
        // Repeat calls after destruction do nothing; observers and the activity reference are
        // released only once.
        if (state != DESTROYED) {
            doDestroy()
            // A fresh observable detaches this capturer's observers without clearing the
            // registry's shared one, which the other capturers still report to.
            observable = CapturerObservable()
            activityRef?.clear()
            activityRef = null
        }
    }

    override fun pause() {
        // Pausing only applies while running; other states ignore the call.
        if (!isRunning()) return
        doPause()
    }

    override fun resume() {
        // Resuming only applies from the paused state.
        if (state != PAUSED) return
        doResume()
    }

    /**
     * Calling start again is idempotent: an already running capturer just re-notifies observers of
     * its current state instead of restarting.
     */
    override fun start() {
        when (state) {
            DESTROYED -> doStart()
            PAUSED -> doResume()
            RESUMED -> observable.onCapturerResumed(capturer = this)
            // A started capturer is expected to hold its stream; a null stream here throws.
            STARTED -> observable.onCapturerStarted(capturer = this, stream = stream!!)
        }
    }

    protected abstract fun doDestroy()

    protected abstract fun doPause()

    protected abstract fun doResume()

    protected abstract fun doStart()
}
