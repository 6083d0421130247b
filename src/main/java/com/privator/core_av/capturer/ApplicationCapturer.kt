package com.privator.core_av.capturer

import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.application.ApplicationFrameProvider

/**
 * An [ApplicationCapturer] allows capturing from your application's components, as Fragments, Views, and so on.
 */
interface ApplicationCapturer : Capturer<VideoController<ApplicationFrameProvider, FrameDispatcher>, AudioController>
