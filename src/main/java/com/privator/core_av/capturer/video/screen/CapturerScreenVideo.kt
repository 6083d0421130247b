package com.privator.core_av.capturer.video.screen

import com.privator.core_av.capturer.video.CapturerVideo

/**
 * Video screen capturer interface.
 *
 */
interface CapturerScreenVideo : CapturerVideo, BaseCapturerScreenVideoInterface<CapturerVideo>
