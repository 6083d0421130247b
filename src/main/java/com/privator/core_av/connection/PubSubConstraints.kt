/*
 * Builds offer media constraints from publish/subscribe options, receiving audio and video only as
 * the options enable.
 */
package com.privator.core_av.connection

import com.privator.core_av.networking.models.PubSubOptions
import org.webrtc.MediaConstraints

internal fun createConstraints(options: PubSubOptions): MediaConstraints {
    return createOfferConstraints(receiveAudio = options.withAudio, receiveVideo = options.withVideo)
}
