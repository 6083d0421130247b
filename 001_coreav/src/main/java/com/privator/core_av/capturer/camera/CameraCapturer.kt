package com.privator.core_av.capturer.camera

import com.privator.core_av.capturer.video.camera.CapturerCameraVideoFeeder
import com.privator.core_av.capturer.video.camera.CapturerCameraVideoFeederChangedListener
import com.privator.core_av.utils.logging.execute
import org.webrtc.CameraVideoCapturer

class CameraCapturer {
    inner class CameraSwitchCallback(private val listener: CapturerCameraVideoFeederChangedListener?, private val feeder: CapturerCameraVideoFeeder) : CameraVideoCapturer.CameraSwitchHandler {
        /**
         * On failure the listener gets the same feeder with false, and the feeder is not recorded
         * as the current one.
         */
        override fun onCameraSwitchError(errorDescription: String?) {
            execute(core.executor) { listener?.onCameraVideoFeederChanged(feeder, false) }
        }

        override fun onCameraSwitchDone(isFrontCamera: Boolean) {
            // The feeder is recorded before listeners are told, so they see it as current. The
            // capture format is then reapplied for the new camera.
            setFeederCapturerCamera(feeder)
            execute(core.executor) { listener?.onCameraVideoFeederChanged(feeder, true) }
            applyCaptureFormatFor()
        }
    }
}
