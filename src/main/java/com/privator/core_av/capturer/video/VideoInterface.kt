package com.privator.core_av.capturer.video

import android.content.Context
import com.privator.core_av.capturer.CameraVideoFeederChangedListener

/**
 * T is the implementing capturer type, returned by setters for chaining.
 */
interface VideoInterface<T> {

    /**
     * Set {@link CapturerQuality} used in local video on preview
     *
     * @param capturerQuality used to render video on screen
     * @return current capturer instance
     */
    fun setVideoRenderingQuality(capturerQuality: CapturerQuality): T

    /**
     * Mute the video capturer
     *
     * @param enable true to enable local video, false to disable it
     * @return current capturer instance
     */
    fun setVideoEnabled(enable: Boolean): T

    /**
     * Is video enabled
     *
     * @return true if video is enabled, else false
     */
    val isVideoEnabled: Boolean

    /**
     * Get active {@link CameraVideoFeeder}
     *
     * @return current feeder
     */
    val feeder: CameraVideoFeeder

    /**
     * Set the active {@link CameraVideoFeeder} without a listener
     *
     * @param feederCamera feeder selected
     * @return current capturer instance
     */
    fun setVideoFeeder(feederCamera: CameraVideoFeeder): T = setVideoFeeder(feederCamera, null)

    /**
     * Set the active {@link CameraVideoFeeder}
     *
     * @param feederCamera                   feeder selected
     * @param cameraVideoFeederChangedListener listener notified with the feeder in use
     * @return current capturer instance
     */
    fun setVideoFeeder(feederCamera: CameraVideoFeeder, cameraVideoFeederChangedListener: CameraVideoFeederChangedListener? = null): T

    /**
     * Switch {@link CameraVideoFeeder} without a listener
     *
     * @return current capturer instance
     */
    fun switchVideoFeeder(): T = switchVideoFeeder(null)

    /**
     * Switch {@link CameraVideoFeeder}
     *
     * @param cameraVideoFeederChangedListener listener notified with the feeder in use
     * @return current capturer instance
     */
    fun switchVideoFeeder(cameraVideoFeederChangedListener: CameraVideoFeederChangedListener? = null): T

    /**
     * Set the max resolution used on local video
     *
     * @param outputQualityCapturer quality at which the capturer outputs the generated buffer
     * and specify which capture format to use
     */
    fun setMaxVideoOutputQuality(outputQualityCapturer: CapturerQuality): T

    /**
     * Get the best format to capture video for the given feeder
     *
     * @param context application context
     * @param feeder  feeder
     * @return video format
     */
    fun getBestCaptureFormat(context: Context, feeder: CameraVideoFeeder): CapturerQuality

    /**
     * Get the nearest CapturerQuality available on device to the desired one
     *
     * @param context               context used to find the best camera format
     * @param desiredQualityCapturer CapturerQuality at which the capturer should capture the input signal
     * @return nearest CapturerQuality supported by device
     */
    fun getNearestCaptureQualitySupported(context: Context, desiredQualityCapturer: CapturerQuality): CapturerQuality

    /**
     * Get supported list of CapturerQuality for selected feeder
     *
     * @param context to check supported formats
     * @param feeder  feeders used to check formats
     * @return list of CapturerQuality supported by device
     */
    fun getSupportedCaptureQualityList(context: Context, feeder: CameraVideoFeeder): List<CapturerQuality>
}
