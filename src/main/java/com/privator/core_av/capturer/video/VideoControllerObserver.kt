package com.privator.core_av.capturer.video

/**
 * Observer interface of video capturer
 */
interface VideoControllerObserver {

    /**
     * Called when the state of the controller changes
     * @param state [com.privator.core_av.capturer.video.VideoController.State]
     */
    fun onStateChanged(state: VideoController.State)
}
