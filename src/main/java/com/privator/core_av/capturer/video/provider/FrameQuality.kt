package com.privator.core_av.capturer.video.provider

/**
 * [FrameQuality] is data class which defines the frame configuration for a stream or file on the AV library
 *
 * @property width Int
 * @property height Int
 * @property fps Int
 */
data class FrameQuality(val width: Int = DEFAULT_CAMERA_WIDTH, val height: Int = DEFAULT_CAMERA_HEIGHT, val fps: Int = DEFAULT_CAMERA_FPS) {

    /**
     * [FrameQuality] defaults
     */
    companion object {
        /**
         * Camera default is 640x480 at 30 fps.
         */
        const val DEFAULT_CAMERA_WIDTH = 640
        const val DEFAULT_CAMERA_HEIGHT = 480
        const val DEFAULT_CAMERA_FPS = 30

        /**
         * Screen share defaults are portrait, 720 wide by 1280 high, at half the camera frame rate
         * (15 fps).
         */
        const val DEFAULT_SCREEN_SHARE_WIDTH = 720
        const val DEFAULT_SCREEN_SHARE_HEIGHT = 1280
        const val DEFAULT_SCREEN_SHARE_FPS = 15
    }
}
