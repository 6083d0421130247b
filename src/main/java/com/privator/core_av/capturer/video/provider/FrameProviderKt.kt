/*
 * Drives each provider through its lifecycle: every extension checks the current state, writes the
 * new state into mState, then calls the matching on-hook, whose interface default notifies
 * observers only once the state already matches. State and observers are kept per provider through
 * FieldProperty, starting at DISPOSED, so init must run before start.
 */
package com.privator.core_av.capturer.video.provider

import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.FieldProperty
import com.privator.android_common.observer.BaseObserverCollection
import com.privator.core_av.capturer.internal.video.provider.FrameProviderObserverCollection
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import java.lang.reflect.Proxy
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Stop the provider
 */
fun FrameProvider.stop() {
    if (state != FrameProvider.State.STARTED) return
    // Must precede onStop, whose default returns early unless the state is already STOPPED.
    mState = FrameProvider.State.STOPPED
    onStop()
}

/**
 * Start the provider
 */
fun FrameProvider.start() {
    // Start works only after init or a stop; a repeat start while STARTED does nothing.
    if (state != FrameProvider.State.STOPPED && state != FrameProvider.State.INITIALIZED) return
    mState = FrameProvider.State.STARTED
    onStart(frameQuality.width, frameQuality.height, frameQuality.fps)
}

/**
 * Dispose the provider and clear all observers
 */
fun FrameProvider.dispose() {
    if (state == FrameProvider.State.DISPOSED) return
    mState = FrameProvider.State.DISPOSED
    onDispose()
    // Cleared after the hook so observers still receive onDispose; fail does the same.
    observers.clear()
}

/**
 * Fail the [FrameProvider]
 *
 * @param exception [FrameProvider.Exception]
 */
fun FrameProvider.fail(exception: FrameProvider.Exception) {
    if (state == FrameProvider.State.FAILED) return
    mState = FrameProvider.State.FAILED
    onFailure(exception)
    observers.clear()
}

/**
 * Initialize the provider
 */
fun FrameProvider.init(frameDispatcher: FrameDispatcher) {
    // Only a DISPOSED provider, including a fresh one, can be initialized; INITIALIZING holds only
    // while onInit runs.
    if (state != FrameProvider.State.DISPOSED) return
    mState = FrameProvider.State.INITIALIZING
    onInit(frameDispatcher)
    mState = FrameProvider.State.INITIALIZED
}

internal var FrameProvider.mState: FrameProvider.State by FieldProperty<FrameProvider, FrameProvider.State> { FrameProvider.State.DISPOSED }
    private set

/**
 * Set/Get the [FrameProviderObserverCollection]
 */
var FrameProvider.observers: FrameProviderObserverCollection by FieldProperty<FrameProvider, FrameProviderObserverCollection> {
    // Observer calls are dispatched through a proxy bound to the main looper
    val handler = WeakHandler(Looper.getMainLooper())
    val executor: ExecutorService? = Executors.newSingleThreadExecutor()
    val invocationHandler = if (executor != null) BaseObserverCollection(handler, executor) else BaseObserverCollection(handler)
    // Calls on the returned collection go to the BaseObserverCollection handler built with the
    // main-looper handler and executor.
    Proxy.newProxyInstance(
        FrameProviderObserverCollection::class.java.classLoader,
        arrayOf(FrameProviderObserverCollection::class.java),
        invocationHandler
    ) as FrameProviderObserverCollection
}
