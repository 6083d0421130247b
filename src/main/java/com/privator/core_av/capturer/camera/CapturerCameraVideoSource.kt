package com.privator.core_av.capturer.camera

import com.privator.core_av.capturer.source.CapturerVideoSource
import com.privator.core_av.capturer.video.camera.CapturerCameraVideo

/**
 * Capturer camera video source
 */
interface CapturerCameraVideoSource : CapturerCameraVideo, CapturerVideoSource
