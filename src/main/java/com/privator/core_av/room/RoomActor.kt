/*
 * Common surface of publishers and subscribers; when there is no stream, both disabled flags
 * default to true.
 */
package com.privator.core_av.room

import com.privator.core_av.Stream
import com.privator.core_av.view.StreamView

interface RoomActor {

    val id: String

    val stream: Stream?

    val view: StreamView?

    val isVideoDisabled: Boolean
        get() = stream?.isVideoMuted ?: true

    val isAudioDisabled: Boolean
        get() = stream?.isAudioMuted ?: true

    fun disableAudio(disable: Boolean)

    fun disableVideo(disable: Boolean)
}
