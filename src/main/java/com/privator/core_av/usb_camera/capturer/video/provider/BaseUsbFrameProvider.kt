package com.privator.core_av.usb_camera.capturer.video.provider

import android.view.Surface
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.VideoFrame
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.fail
import com.privator.core_av.usb_camera.UsbData
import com.privator.core_av.usb_camera.internal.IFrameCallback
import com.privator.core_av.usb_camera.internal.UVCCamera
import java.nio.ByteBuffer

/**
 * Base implementation of a [UsbFrameProvider]
 */
class BaseUsbFrameProvider(val usbData: UsbData) : UsbFrameProvider, IFrameCallback {

    /**
     * Changing quality reconfigures the live camera preview; assigning an equal value is a no-op,
     * so the camera is not reset needlessly.
     */
    override var frameQuality = FrameQuality(UVCCamera.DEFAULT_PREVIEW_WIDTH, UVCCamera.DEFAULT_PREVIEW_HEIGHT, UVCCamera.DEFAULT_PREVIEW_MIN_FPS)
        set(value) {
            if (field == value) return
            field = value
            camera?.setPreviewSize(value.width, value.height, value.fps)
        }
    private var camera: UVCCamera? = null
    private var frameDispatcher: FrameDispatcher? = null

    override fun onInit(frameDispatcher: FrameDispatcher) {
        this.frameDispatcher = frameDispatcher
        try {
            // The camera is stored before preview display, callback and preview start, so a
            // throw there still leaves it for onFailure/onDispose to destroy.
            camera = UVCCamera()
            camera!!.also {
                it.setPreviewDisplay(frameDispatcher.surfaceTexture)
                it.setFrameCallback(this)
                it.startPreview()
            }
            camera!!.connect(usbData)
        } catch (e: Exception) {
            // Any exception from setup or connect is reported as the camera being in use, whatever
            // the actual cause.
            fail(FrameProvider.Exception("Camera is already in use."))
        }
    }

    /**
     * Does nothing until onInit has stored a dispatcher; quality is set after initialize so the
     * preview size applies to the initialized camera.
     */
    override fun onStart(width: Int, height: Int, fps: Int) {
        // ensure we have a frame dispatcher
        frameDispatcher?.let { frameDispatcher ->
            // establish a connection
            camera?.initialize(Surface(frameDispatcher.surfaceTexture), this)
            // update frame quality
            this.frameQuality = FrameQuality(width, height, fps)
            // start camera feedback
            camera?.startPreview()
        }
    }

    @Throws(InterruptedException::class)
    override fun onStop() {
        // stop camera feedback
        camera?.stopPreview()
    }

    override fun onDispose() {
        camera?.destroy()
    }

    override fun onFailure(exception: FrameProvider.Exception) {
        // Failure releases the camera the same way as disposal.
        onDispose()
    }

    override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) {
        // do nothing - not used here
    }

    override fun onFrame(buffer: ByteBuffer) {
        // Frames are sized from the current frameQuality, so a quality change alters how
        // subsequent buffers are interpreted.
        val frame = VideoFrame.create(buffer, frameQuality.width, frameQuality.height)
        // dispatch video frame to the dispatcher
        frameDispatcher?.dispatch(frame)
    }
}
