package com.privator.core_av.peerconnection.bandwidthThrottling

import java.util.regex.Pattern
import org.webrtc.SessionDescription

abstract class AbstractBandwidthThrottlingStrategy {
    enum class Track {
        BOTH, AUDIO, VIDEO
    }

    open fun trackToThrottle() = Track.VIDEO

    abstract fun maxBandwidth(): Int

    private fun sdpMaxBw(sessionDescription: SessionDescription, track: String?): SessionDescription {
        if (track == null) return sessionDescription

        // Define a regular expression matching the maximum bandwidth.
        val maxBandwidthRegex = Pattern.compile("b=AS:\\d+")

        // Search the given track in order to find the maximum bandwidth. In case of
        // common/simple SDP, the track string will contain only one element. This way
        // of doing the maximum bandwidth lookup is implemented to support future
        // SDPs which support different maximum bandwidth baselines on a per track
        // level.
        val matchMaxBandwidth = maxBandwidthRegex.matcher(track)

        val sdp: String?
        if (matchMaxBandwidth.find()) {
            // group(0) is the whole match, e.g. "b=AS:2000"; the value after the colon is compared
            // in kbps.
            val bandwidthToOverride = matchMaxBandwidth.group(0)!!
            // Only lowers the limit: an existing value at or below maxBandwidth() returns the
            // description unchanged.
            if (bandwidthToOverride.substringAfter(":").toInt() > maxBandwidth()) {
                val bandwidthNew = "b=AS:" + maxBandwidth()
                // Only this track's "b=AS:" line is replaced; other sections keep theirs.
                sdp = sessionDescription.description.replace(track, track.replace(bandwidthToOverride, bandwidthNew), ignoreCase = false)
            } else return sessionDescription
        } else {
            // The track doesn't contain a maximum bandwidth line: append one at the end of the track.
            var bandwidthToAppend = track
            // With maxBandwidth() of 600, "video ...\r\n" becomes "video ...\r\nb=AS:600\r\n",
            // relying on the track ending in CRLF.
            bandwidthToAppend += "b=AS:" + maxBandwidth() + "\r\n"
            sdp = sessionDescription.description.replace(track, bandwidthToAppend, ignoreCase = false)
        }

        return SessionDescription(sessionDescription.type, sdp)
    }

    /**
     * Splitting on "m=" drops that prefix, so each media section starts with "audio" or "video"; a
     * missing section leaves the SDP unchanged.
     */
    internal open fun overrideSDPMaxBw(sessionDescription: SessionDescription): SessionDescription {
        val tracks = sessionDescription.description.split("m=")
        if (trackToThrottle() == Track.BOTH) {
            val audioTrack = tracks.firstOrNull { it.startsWith(Track.AUDIO.name.lowercase()) }
            // BOTH throttles audio first and feeds that result into the video pass, so both edits
            // survive.
            val sd = sdpMaxBw(sessionDescription, audioTrack)

            val videoTrack = tracks.firstOrNull { it.startsWith(Track.VIDEO.name.lowercase()) }
            return sdpMaxBw(sd, videoTrack)
        } else {
            val track = tracks.firstOrNull { it.startsWith(trackToThrottle().name.lowercase()) }
            return sdpMaxBw(sessionDescription, track)
        }
    }

}
