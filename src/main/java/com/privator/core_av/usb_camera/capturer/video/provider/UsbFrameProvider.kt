package com.privator.core_av.usb_camera.capturer.video.provider

import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.usb_camera.UsbData

/**
 * UsbFrameProvider contract.
 * This provides a usb camera as a frame provider
 */
interface UsbFrameProvider : FrameProvider {

    companion object {

        private var currentProvider: UsbFrameProvider? = null

        /**
         * Reuses the previous provider only while it is STARTED; otherwise a new provider is built
         * for this usbData and becomes current.
         */
        internal fun get(usbData: UsbData) = currentProvider?.takeIf { it.state == FrameProvider.State.STARTED } ?: BaseUsbFrameProvider(usbData).also { currentProvider = it }

    }

}
