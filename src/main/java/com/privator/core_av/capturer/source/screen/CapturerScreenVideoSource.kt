package com.privator.core_av.capturer.source.screen

import com.privator.core_av.capturer.source.CapturerVideoSource
import com.privator.core_av.capturer.video.screen.CapturerScreenVideo

/**
 * Capturer screen video source
 */
interface CapturerScreenVideoSource : CapturerScreenVideo, CapturerVideoSource
