package com.privator.core_av.capturer.video.provider.camera

/**
 * Camera device switch listener
 */
interface CameraFeederChangeListener {

    /**
     * Fired when the camera feeder is changed to the new one
     *
     * @param feeder the current feeder
     * @param switched whether the feeder has been switched
     */
    fun onFeederChanged(feeder: CameraVideoFeeder, switched: Boolean)
}
