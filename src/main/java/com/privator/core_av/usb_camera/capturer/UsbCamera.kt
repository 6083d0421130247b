package com.privator.core_av.usb_camera.capturer

import com.privator.core_av.capturer.CapturerFactory
import com.privator.core_av.usb_camera.UsbData
import com.privator.core_av.usb_camera.capturer.video.provider.UsbFrameProvider

/**
 * Returns a usb camera video capturer configured with provided usb device
 *
 * @param usbData the usb data for the camera
 */
fun usbCamera(usbData: UsbData): CapturerFactory.Video.() -> Unit = { setFrameProvider(UsbFrameProvider.get(usbData)) }
