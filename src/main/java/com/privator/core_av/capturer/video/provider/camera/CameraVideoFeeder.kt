package com.privator.core_av.capturer.video.provider.camera

import com.privator.core_av.capturer.video.provider.FrameQuality

/**
 * Represents the type of the feed [CameraVideoFeeder.FRONT_CAMERA] or [CameraVideoFeeder.BACK_CAMERA].
 *
 * You can specify the front or back feed to send video frames.
 */
sealed class CameraVideoFeeder(open val device: String, open val supportedFormats: List<FrameQuality>) {
    /**
     * Video feed coming from the front camera.
     */
    data class FRONT_CAMERA(
        override val device: String,
        override val supportedFormats: List<FrameQuality>
    ) : CameraVideoFeeder(device, supportedFormats)

    /**
     * Video feed coming from the back camera.
     */
    data class BACK_CAMERA(
        override val device: String,
        override val supportedFormats: List<FrameQuality>
    ) : CameraVideoFeeder(device, supportedFormats)

    /**
     * Two feeders are equal when their device strings match, regardless of FRONT_CAMERA or
     * BACK_CAMERA subtype or supported formats.
     */
    final override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is CameraVideoFeeder)
            return false
        if (device != other.device)
            return false
        return true
    }

    /**
     * Hashes the device alone so equal feeders always share a hash code, keeping hash-based
     * collections consistent with equals.
     */
    final override fun hashCode(): Int {
        return device.hashCode()
    }


}
