package com.privator.core_av.capturer.video.camera

import android.content.Context
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.video.BaseCapturerVideoInterface
import com.privator.core_av.capturer.video.CapturerVideoQuality

/**
 * Interface to be implemented by capturers that rely on camera feeds
 */
interface BaseCapturerCameraVideoInterface<T : Capturer> : BaseCapturerVideoInterface<T> {

    /**
     * Get current [CapturerCameraVideoFeeder]
     */
    fun getFeederCapturerCamera(): CapturerCameraVideoFeeder

    /**
     * Try to set a specific [CapturerCameraVideoFeeder] to the capturer.
     *
     * @param feederCapturerCamera feeder to be set
     * @return the current [Capturer] being configured
     */
    fun setVideoFeeder(feederCapturerCamera: CapturerCameraVideoFeeder): T = setVideoFeeder(feederCapturerCamera, null)

    /**
     * Try to set a specific [CapturerCameraVideoFeeder] to the capturer.
     *
     * @param feederCapturerCamera feeder to be set
     * @param [capturerCameraVideoFeederChangedListener] [CapturerCameraVideoFeederChangedListener]notifier or a listener
     * @return the current [Capturer] being configured
     */
    fun setVideoFeeder(feederCapturerCamera: CapturerCameraVideoFeeder, capturerCameraVideoFeederChangedListener: CapturerCameraVideoFeederChangedListener? = null): T

    /**
     * Switches the current [CapturerCameraVideoFeeder]
     *
     * @return the current [Capturer] being configured
     */
    fun switchVideoFeeder(): T = switchVideoFeeder(null)

    /**
     * Switches the current [CapturerCameraVideoFeeder]
     *
     * @param [capturerCameraVideoFeederChangedListener] [CapturerCameraVideoFeederChangedListener]notifier or a listener
     * @return the current [Capturer] being configured
     */
    fun switchVideoFeeder(capturerCameraVideoFeederChangedListener: CapturerCameraVideoFeederChangedListener? = null): T

    /**
     * Returns the [CapturerVideoQuality] supported by the camera
     *
     * @param [context] app context
     * @param feederCapturerCamera feeder to be check
     * @return the best resolution supported
     */
    fun getBestCaptureFormat(context: Context, feederCapturerCamera: CapturerCameraVideoFeeder): CapturerVideoQuality

    /**
     * Returns the supported [CapturerVideoQuality]
     *
     * @param [context] app context
     * @param feederCapturerCamera feeder to be check
     * @return the supported resolutions
     */
    fun getSupportedCaptureQualityList(context: Context, feederCapturerCamera: CapturerCameraVideoFeeder): List<CapturerVideoQuality>

    /**
     * Returns [CapturerVideoQuality] given a specific [CapturerVideoQuality]. This is useful to check if a specific
     * [CapturerVideoQuality] is exactly supported or the nearest one supported
     *
     * @param [context] app context
     * @param desiredCapturerVideoQuality a [CapturerVideoQuality] to search for
     * @return a supported [CapturerVideoQuality], the desired one or the one nearest to it.
     */
    fun getNearestCaptureQualitySupported(context: Context, desiredCapturerVideoQuality: CapturerVideoQuality): CapturerVideoQuality
}
