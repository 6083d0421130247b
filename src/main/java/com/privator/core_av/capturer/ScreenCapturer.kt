/*
 * Declares the screen capture Capturer type and checks, with an optional block, whether a
 * VideoController takes its frames from a ScreenFrameProvider.
 */
package com.privator.core_av.capturer

import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.screen.ScreenFrameProvider

/**
 * A [ScreenCapturer] allows capturing device's display.
 */
interface ScreenCapturer : Capturer<VideoController<ScreenFrameProvider, FrameDispatcher>, AudioController>

/**
 * A null receiver gives false.
 */
val VideoController<*, *>?.isScreen
    get() = this?.frameProvider is ScreenFrameProvider

/**
 * Unlike the camera and application variants, this block may return null; true means the block
 * ran.
 */
inline fun VideoController<*, *>?.isScreen(block: VideoController<ScreenFrameProvider, FrameDispatcher>.() -> Any?): Boolean {
    if (!isScreen) return false
    // The cast follows the isScreen check, so the frame provider is already known to be a
    // ScreenFrameProvider.
    @Suppress("UNCHECKED_CAST")
    block(this as VideoController<ScreenFrameProvider, FrameDispatcher>)
    return true
}
