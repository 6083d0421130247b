package com.privator.core_av.capturer.audiovideocapture

import com.privator.core_av.capturer.mix.CapturerAudioVideoScreen

/**
 * A Capturer object, is the object responsible for capturing video frames from it's associated device
 */
interface AudioVideoScreenCapturer : AudioVideoCapturerProvider, CapturerAudioVideoScreen
