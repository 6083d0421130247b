package com.privator.core_av.capturer.video.screen

import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.video.BaseCapturerVideoInterface

/**
 * Base interface for the video screen capturers.
 *
 */
interface BaseCapturerScreenVideoInterface<T : Capturer> : BaseCapturerVideoInterface<T>
