package com.privator.core_av.capturer.video

/**
 * Camera used as video feeder
 */
enum class CameraVideoFeeder {
    /**
     * switchVideoFeeder toggles between these two values.
     */
    FRONT_CAMERA, // Set the front camera as active feeder
    BACK_CAMERA // Set the back camera as active feeder
}
