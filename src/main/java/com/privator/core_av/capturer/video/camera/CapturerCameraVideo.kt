package com.privator.core_av.capturer.video.camera

import com.privator.core_av.capturer.CameraVideoFeederChangedListener
import com.privator.core_av.capturer.video.CameraVideoFeeder
import com.privator.core_av.capturer.video.CapturerVideo

/**
 * Video camera capturer interface.
 */
interface CapturerCameraVideo : CapturerVideo, BaseCapturerCameraVideoInterface<CapturerVideo>

/**
 * The camera a camera capturer captures from.
 */
typealias CapturerCameraVideoFeeder = CameraVideoFeeder

/**
 * Told when a camera capturer's feeder is set or switched.
 */
typealias CapturerCameraVideoFeederChangedListener = CameraVideoFeederChangedListener
