/*
 * Stand-in for the Licode/Erizo signalling server, for tests and the example only: not shipped.
 * SDP answers the stand-in server derives from the offers it receives. An SDP here is a header
 * followed by m-sections (m=audio/m=video ...), each with a=mid, one direction attribute and, per
 * sent track, a=msid:<streamId> <trackId> and a=ssrc:<n> ... lines (maybe a=x-resolution:WxH).
 */
package com.privator.core_av.stubs.licode

/** SDP answer derivation used by [LicodeServer]. */
object LicodeSdp {
    private val directions = setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive")

    private fun isTrackLine(line: String) = line.startsWith("a=msid:") || line.startsWith("a=ssrc:") ||
        line.startsWith("a=ssrc-group:") || line.startsWith("a=x-resolution:")

    /** Splits an SDP into its session header and its m-sections (each starting with its m= line). */
    fun sections(sdp: String): Pair<List<String>, List<List<String>>> {
        val lines = sdp.split("\r\n", "\n").filter { it.isNotBlank() }
        val head = lines.takeWhile { !it.startsWith("m=") }
        val sections = mutableListOf<MutableList<String>>()
        lines.drop(head.size).forEach { if (it.startsWith("m=")) sections += mutableListOf(it) else sections.last() += it }
        return head to sections
    }

    /** The media kind of an m-section: "audio", "video", ... */
    fun kind(section: List<String>) = section.first().removePrefix("m=").substringBefore(' ')

    /** The a=mid values of an SDP's m-sections, in order. */
    fun mids(sdp: String) = sections(sdp).second.map { s -> s.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") }

    /**
     * Answer to a publisher's offer: the same m-sections in order, direction mirrored
     * (sendonly/sendrecv become recvonly, recvonly becomes sendonly), no track lines, no candidates.
     */
    fun answerToPublisher(offer: String): String = derive(offer) { section ->
        listOf(when (section.firstOrNull { it in directions } ?: "a=sendrecv") {
            "a=sendonly", "a=sendrecv" -> "a=recvonly"
            "a=recvonly" -> "a=sendonly"
            else -> "a=inactive"
        })
    }

    /**
     * Answer to a subscriber's offer: the subscriber's m-sections in order, each sendonly with the
     * track lines (a=msid, a=ssrc, a=ssrc-group, a=x-resolution) of the publisher's m-section of the
     * same kind (n-th audio to n-th audio ...); inactive where the publisher sends no such kind.
     */
    fun answerToSubscriber(subscriberOffer: String, publisherOffer: String): String {
        val published = sections(publisherOffer).second
        val seen = HashMap<String, Int>()
        return derive(subscriberOffer) { section ->
            val kind = kind(section)
            val index = seen.merge(kind, 1, Int::plus)!! - 1
            val tracks = published.filter { kind(it) == kind }.getOrNull(index)?.filter(::isTrackLine).orEmpty()
            listOf(if (tracks.none { it.startsWith("a=msid:") || it.startsWith("a=ssrc:") }) "a=inactive" else "a=sendonly") + tracks
        }
    }

    private fun derive(offer: String, extra: (List<String>) -> List<String>): String {
        val (head, sections) = sections(offer)
        val out = head.toMutableList()
        for (section in sections) {
            out += section.filterNot { isTrackLine(it) || it in directions || it.startsWith("a=candidate:") || it == "a=end-of-candidates" }
                .map { if (it == "a=setup:actpass") "a=setup:active" else it }
            out += extra(section)
        }
        return out.joinToString("\r\n", postfix = "\r\n")
    }
}
