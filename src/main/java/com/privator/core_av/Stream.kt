/*
 * Describes one local or remote media stream, wrapping an optional WebRTC MediaStream. equals and
 * hashCode use only a random UUID string. Each mute flag combines a stored value with the live
 * state of the tracks, and the enable methods update both.
 */
package com.privator.core_av

import com.privator.core_av.room.RoomUser
import org.webrtc.MediaStream
import java.util.UUID

open class Stream constructor(val isRemote: Boolean) {

    /**
     * hashCode follows this id, so changing it after the stream is put in a hash-based collection
     * breaks lookups.
     */
    var streamId: String = UUID.randomUUID().toString()
        internal set

    internal var mediaStream: MediaStream? = null

    var attributes: Map<String, Any>? = null
        internal set

    var roomUser: RoomUser? = null
        internal set

    var hasAudio: Boolean = true
        internal set

    var hasVideo: Boolean = true
        internal set

    var hasData: Boolean = true
        internal set

    /**
     * Muted if the flag is set or any audio track is disabled: with the flag false and one of two
     * tracks disabled, this returns true.
     */
    var isAudioMuted: Boolean = false
        get() {
            if (field) return true
            val tracks = mediaStream?.audioTracks ?: return false
            return tracks.any { it.enabled().not() }
        }
        internal set

    var isVideoMuted: Boolean = false
        get() {
            if (field) return true
            val tracks = mediaStream?.videoTracks ?: return false
            return tracks.any { it.enabled().not() }
        }
        internal set

    var isScreenshare: Boolean = false
        internal set

    /**
     * Sets the flag and all audio tracks together so the getter agrees; null tracks are skipped.
     */
    internal fun setAudioEnabled(enabled: Boolean) {
        isAudioMuted = !enabled
        mediaStream?.audioTracks?.forEach {
            it?.setEnabled(enabled)
        }
    }

    internal fun setVideoEnabled(enabled: Boolean) {
        isVideoMuted = !enabled
        mediaStream?.videoTracks?.forEach {
            it?.setEnabled(enabled)
        }
    }

    /**
     * Check equality between two objects
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Runtime classes must match exactly, so a subclass is never equal to a plain Stream with
        // the same id.
        if (other == null || javaClass != other.javaClass) return false
        val stream = other as Stream
        return streamId == stream.streamId
    }


    /**
     * @return a hash code value for the object.
     */
    override fun hashCode(): Int {
        return streamId.hashCode()
    }

    override fun toString(): String {
        return "Stream(streamId='$streamId', attributes=$attributes, roomUser=$roomUser, " +
                "hasAudio=$hasAudio, hasVideo=$hasVideo, hasData=$hasData, isScreenshare=$isScreenshare " +
                "isAudioMuted=$isAudioMuted, isVideoMuted=$isVideoMuted)"
    }

}
