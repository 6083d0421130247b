/*
 * Frame-rate levels passed to Subscriber.setQuality; Gson reads and writes each constant as the
 * string of its quality number.
 */
package com.privator.core_av.subscriber

import com.google.gson.annotations.SerializedName

/**** Video FPS rate quality
 * - AUTO send fps to server in automatic mode
 * - LOW_FPS ask server to set low fps
 * - MEDIUM_FPS ask server to set medium fps
 * - HIGH_FPS ask server to set high fps
 */
enum class VideoFpsQuality(val quality: Int = -1) : VideoQuality {
    /**
     * AUTO is -1, matching the constructor default.
     */
    @SerializedName("-1")
    AUTO(-1),

    @SerializedName("0")
    LOW_FPS(0),

    @SerializedName("1")
    MEDIUM_FPS(1),

    @SerializedName("2")
    HIGH_FPS(2)
}
