/*
 * Tests whether a possibly null VideoController takes its frames from an ApplicationFrameProvider,
 * and can run a block on it cast to that type.
 */
package com.privator.core_av.capturer

import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.application.ApplicationFrameProvider

/**
 * The block runs only when the check passes, and the result tells whether it ran; a null receiver
 * gives false and skips the block.
 */
inline fun VideoController<*, *>?.isApplication(block: VideoController<ApplicationFrameProvider, FrameDispatcher>.() -> Any) = if (isApplication()) {
    (this as VideoController<ApplicationFrameProvider, FrameDispatcher>).apply { block() }
    true
} else false

/**
 * checks if this [VideoController] captures frames from an [ApplicationFrameProvider] or not.
 */
fun VideoController<*, *>?.isApplication(): Boolean = this?.frameProvider is ApplicationFrameProvider
