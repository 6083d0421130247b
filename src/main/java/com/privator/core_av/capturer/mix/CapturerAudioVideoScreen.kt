package com.privator.core_av.capturer.mix

import com.privator.core_av.capturer.video.screen.CapturerScreenVideo

/**
 * Audio and screen video capturer interface.
 */
interface CapturerAudioVideoScreen : CapturerAudioVideo, CapturerScreenVideo
