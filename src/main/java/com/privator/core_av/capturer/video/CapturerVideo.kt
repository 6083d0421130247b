package com.privator.core_av.capturer.video

import com.privator.core_av.capturer.Capturer

/**
 * Video capturer interface.
 */
interface CapturerVideo : Capturer, BaseCapturerVideoInterface<CapturerVideo>
