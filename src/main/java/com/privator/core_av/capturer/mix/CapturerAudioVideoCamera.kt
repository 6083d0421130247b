package com.privator.core_av.capturer.mix

import com.privator.core_av.capturer.video.camera.CapturerCameraVideo

/**
 * Audio and camera video capturer interface.
 */
interface CapturerAudioVideoCamera : CapturerAudioVideo, CapturerCameraVideo
