package com.privator.core_av.capturer.video

import com.privator.core_av.capturer.Capturer

/**
 * Base interface for the capturers that capture video.
 */
interface BaseCapturerVideoInterface<T : Capturer> {

    /**
     * Check if video is enabled
     *
     * @return boolean enabled
     */
    fun isVideoEnabled(): Boolean

    /**
     * Set video enabled: if true, all the video tracks of the stream are enabled.
     *
     * @param enabled true/false to enable/disable
     */
    fun setVideoEnabled(enabled: Boolean)

    /**
     * Set the quality the video is captured at.
     *
     * @param quality the [CapturerVideoQuality]
     * @return the current [Capturer] being configured
     */
    fun setVideoRenderingQuality(quality: CapturerVideoQuality): T

    /**
     * Set the max quality of the video sent out.
     *
     * @param quality the [CapturerVideoQuality]
     * @return the current [Capturer] being configured
     */
    fun setMaxVideoOutputQuality(quality: CapturerVideoQuality): T
}
