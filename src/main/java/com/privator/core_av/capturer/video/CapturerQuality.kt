package com.privator.core_av.capturer.video

/**
 * Defaults give 640x480 at 30 fps when no value is passed.
 */
data class CapturerQuality(val width:Int = 640, val height: Int = 480, val fps:Int = 30)

/**
 * The capture quality (width, height, fps) used by the capturers.
 */
typealias CapturerVideoQuality = CapturerQuality
