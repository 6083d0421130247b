package com.privator.core_av.capturer.video.provider

/**
 * [FrameProvider] observer
 *
 */
interface FrameProviderObserver {

    /**
     * Fired when the [provider] starts
     */
    fun onStart(provider: FrameProvider)

    /**
     * Fired when the [provider] stops.
     */
    fun onStop(provider: FrameProvider)

    /**
     * Fired when the [provider] is disposed
     */
    fun onDispose(provider: FrameProvider)

    /**
     * Fired when the [provider] failed
     */
    fun onFailure(provider: FrameProvider, error: FrameProvider.Exception)
}
