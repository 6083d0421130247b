/*
 * Rewrites an SDP description so that a chosen codec's payload types lead the format list of a
 * media line. prioritize runs one pass for video, then one for audio. Each pass splits the text on
 * CRLF, collects the payload numbers of matching rtpmap lines, and rebuilds the first m= line of
 * that media type. If nothing matches, or anything throws, the input description is returned
 * unchanged.
 */
package com.privator.core_av.sdp

import org.webrtc.SessionDescription
import java.util.regex.Pattern

/**
 * Reorders the payload types of SDP media lines so that the preferred codec comes first.
 */
class SdpCodecPreferences {

    sealed class CodecConfig(private val name: String, private val codec: String) {
        fun getName() = name
        fun getCodec() = codec

        /**
         * A null codec falls back to opus for audio and to H264 for video.
         */
        class AudioCodecConfig(codec: String? = null) : CodecConfig("audio", codec ?: "opus")
        class VideoCodecConfig(codec: String? = null) : CodecConfig("video", codec ?: "H264")
    }

    private fun prioritizeCodec(description: SessionDescription, name: String, codec: String): SessionDescription {
        return try {
            val lines = description.description.split("\r\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // This is a prefix match, so only the first line starting with "m=video" or "m=audio"
            // is changed.
            val index = lines.indexOfFirst { it.startsWith("m=$name") }
            if (index == -1) return description

            val codecs = arrayListOf<String>()
            // For example, "a=rtpmap:96 H264/90000" yields "96". The match is case-sensitive.
            val pattern = Pattern.compile("^a=rtpmap:(\\d+) $codec(/\\d+)+[\r]?\$")

            // rtpmap lines are gathered from every media section, not only the chosen one.
            lines.forEach {
                val matcher = pattern.matcher(it)
                if (matcher.matches()) codecs.add(matcher.group(1))
            }

            if (codecs.isEmpty()) return description

            lines[index] = reorderMediaLine(codecs, lines[index]) ?: return description
            SessionDescription(description.type, lines.asList().joinToString(separator = "\r\n", postfix = "\r\n"))
        } catch (_: Throwable) {
            description
        }
    }


    private fun reorderMediaLine(codecsToPrependAndPrioritize: List<String>, mediaLine: String): String? {
        val elements = mediaLine.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // The media type, port and protocol take three fields, so at least one payload must
        // follow.
        if (elements.size <= 3) return null

        val headers = elements.asList().subList(0, 3).toMutableList()

        val payloads = elements.asList().subList(3, elements.size).toMutableList()

        // For example, "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with [98] becomes "m=video 9
        // UDP/TLS/RTP/SAVPF 98 96 97".
        payloads.removeAll(codecsToPrependAndPrioritize)

        headers.addAll(codecsToPrependAndPrioritize)
        headers.addAll(payloads)

        return headers.joinToString(" ")
    }

    fun prioritize(description: SessionDescription, videoCodec: CodecConfig?, audioCodec: CodecConfig?): SessionDescription {
        var sdp = description
        // Each pass receives the previous pass's result.
        if (videoCodec != null) sdp = prioritizeCodec(sdp, videoCodec.getName(), videoCodec.getCodec())
        if (audioCodec != null) sdp = prioritizeCodec(sdp, audioCodec.getName(), audioCodec.getCodec())
        return sdp
    }
}
