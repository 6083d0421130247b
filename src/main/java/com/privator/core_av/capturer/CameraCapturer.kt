package com.privator.core_av.capturer

import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider

/**
 * The [CameraCapturer] allows capturing from device's cameras.
 */
interface CameraCapturer : Capturer<VideoController<CameraFrameProvider, FrameDispatcher>, AudioController>
