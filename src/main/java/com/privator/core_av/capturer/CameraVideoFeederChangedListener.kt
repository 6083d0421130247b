package com.privator.core_av.capturer

import com.privator.core_av.capturer.video.CameraVideoFeeder

/**
 * Provide the possibility to get correct feeder used by capturer
 */
interface CameraVideoFeederChangedListener {
    /**
     * Fired when the feeder used by the video capturer is set
     *
     * @param currentFeeder current feeder used by video capturer
     * @param switched      whether the feeder has been switched
     */
    fun onCameraVideoFeederChanged(currentFeeder: CameraVideoFeeder, switched: Boolean)
}
