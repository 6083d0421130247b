/*
 * Tests whether a possibly null VideoController takes its frames from a CameraFrameProvider, and
 * can run a block on it cast to that type.
 */
package com.privator.core_av.capturer

import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider

/**
 * The block runs only when the check passes, and the result tells whether it ran; a null receiver
 * returns false.
 */
inline fun VideoController<*, *>?.isCamera(block: VideoController<CameraFrameProvider, FrameDispatcher>.() -> Any) = if (isCamera()) {
    (this as VideoController<CameraFrameProvider, FrameDispatcher>).apply { block() }
    true
} else false

/**
 * checks if this [VideoController] captures frames from a [CameraFrameProvider] or not.
 */
fun VideoController<*, *>?.isCamera(): Boolean = this?.frameProvider is CameraFrameProvider
