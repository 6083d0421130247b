/*
 * Defines the capturer contract for USB cameras, pairing an optional audio controller with a
 * USB-specific video controller.
 */
package com.privator.core_av.usb_camera.capturer

import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.usb_camera.capturer.video.provider.UsbFrameProvider

/**
 * UsbCapturer contract
 */
interface UsbCapturer : Capturer<VideoController<UsbFrameProvider?, FrameDispatcher?>?, AudioController?> {
    /**
     * Narrows the inherited type so provider and dispatcher are non-null, while the controller
     * itself may still be null.
     */
    public override val video: VideoController<UsbFrameProvider, FrameDispatcher>?
}
