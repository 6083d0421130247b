package com.privator.core_av.capturer.audio

import com.privator.core_av.capturer.Capturer

/**
 * Audio capturer interface.
 */
interface CapturerAudio : Capturer, BaseCapturerAudioInterface<CapturerAudio>
