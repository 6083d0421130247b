/*
 * Resolution levels passed to Subscriber.setQuality, offering only AUTO, LOW and HIGH.
 */
package com.privator.core_av.subscriber

import com.google.gson.annotations.SerializedName

/** Video resolution quality
 * - AUTO send resolution to server in automatic mode
 * - LOW ask server to set low resolution quality
 * - HIGH ask server to set high resolution quality */
enum class VideoResolutionQuality(val quality: Int = -1) : VideoQuality {

    /**
     * SerializedName repeats the quality value, so a change to one must match the other.
     */
    @SerializedName("-1")
    AUTO(-1),

    @SerializedName("0")
    LOW(0),

    @SerializedName("1")
    HIGH(1)
}
