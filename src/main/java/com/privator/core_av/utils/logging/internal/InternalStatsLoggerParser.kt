/*
 * Turns an array of WebRTC StatsReport objects into five readable text blocks keyed by
 * InternalStatsTypes. Each log call clears the shared builders and sorts every report into the
 * sender, receiver, bandwidth or active-connection block by its type and id. Values picked up
 * along the way then feed an encoder summary, which also gets CPU figures when a CpuMonitor
 * exists. The builders are reused across calls, so the returned strings are snapshots taken at the
 * end of each call.
 */
package com.privator.core_av.utils.logging.internal

import android.content.Context
import android.os.Build
import com.privator.core_av.utils.logging.InternalStatsTypes
import org.webrtc.StatsReport

class InternalStatsLoggerParser(context: Context) {

    private var cpuMonitor: CpuMonitor? = null

    /**
     * Init the parser
     *
     * @param context the application context
     */
    init {
        // A CpuMonitor is created only on API 19 (KITKAT) and above. Below that, cpuMonitor stays
        // null and the CPU line is never written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            cpuMonitor = CpuMonitor(context)
    }

    /**
     * Each builder starts with room for 1028 characters and grows as needed. They are public vars,
     * so outside code can replace them between calls.
     */
    var encoderStats = StringBuilder(1028)
    var senderStats = StringBuilder(1028)
    var receiverStats = StringBuilder(1028)
    var connectionStats = StringBuilder(1028)
    var bandWidthStats = StringBuilder(1028)

    /**
     * Copies the report's name/value pairs into a map for lookup by name. If a name repeats, the
     * last value wins.
     */
    private fun getReportMap(report: StatsReport): Map<String, String> {
        val reportMap = HashMap<String, String>()
        report.values.forEach { value -> reportMap[value.name] = value.value }
        return reportMap
    }

    /**
     * Log internal call stats
     *
     * @param stats the stats
     */
    fun log(stats: Array<StatsReport>): HashMap<InternalStatsTypes, String> {
        // Clearing first means each returned block holds only this call's reports.
        encoderStats.apply { clear() }
        senderStats.apply { clear() }
        receiverStats.apply { clear() }
        connectionStats.apply { clear() }
        bandWidthStats.apply { clear() }

        // These stay null unless a matching report appears. When several reports match, only the
        // last one's values survive.
        var fps: String? = null
        var targetBitrate: String? = null
        var actualBitrate: String? = null

        for (report in stats) {
            // This check comes first, so an ssrc id containing both "send" and "recv" lands only
            // in the sender block.
            if (report.type == "ssrc" && report.id.contains("ssrc") && report.id.contains("send")) {
                val reportMap = getReportMap(report)
                val trackId = reportMap["googTrackId"]
                // Only a track id starting with "ARDAMSv" supplies the fps value; other send
                // tracks are still listed below.
                if (trackId?.startsWith("ARDAMSv") == true)
                    fps = reportMap["googFrameRateSent"]

                senderStats.append(report.id).append("\n")
                report.values.forEach {
                    // Removes every "goog" from the name, so googFrameRateSent with value 30 is
                    // written as FrameRateSent=30.
                    senderStats.append(it.name.replace("goog", "")).append("=").append(it.value).append("\n")
                }
            } else if (report.type == "ssrc" && report.id.contains("ssrc") && report.id.contains("recv")) {
                receiverStats.append(report.id).append("\n")
                report.values.forEach {
                    receiverStats.append(it.name.replace("goog", "")).append("=").append(it.value).append("\n")
                }
            } else if (report.id == "bweforvideo") {
                val reportMap = getReportMap(report)
                targetBitrate = reportMap["googTargetEncBitrate"]
                actualBitrate = reportMap["googActualEncBitrate"]

                bandWidthStats.append(report.id).append("\n")
                report.values.forEach {
                    bandWidthStats.append(it.name.replace("goog", "").replace("Available", "")).append("=").append(it.value).append("\n")
                }
            } else if (report.type == "googCandidatePair") {
                val reportMap = getReportMap(report)
                val activeConnection = reportMap["googActiveConnection"]
                // Only candidate pairs whose googActiveConnection is exactly "true" are written;
                // all other pairs are skipped entirely.
                if (activeConnection?.equals("true") == true) {
                    connectionStats.append(report.id).append("\n")
                    report.values.forEach {
                        connectionStats.append(it.name.replace("goog", "")).append("=").append(it.value).append("\n")
                    }
                }
            }
        }

        if (fps != null)
            encoderStats.append("Fps:  ").append(fps).append("\n")

        if (targetBitrate != null)
            encoderStats.append("Target BR: ").append(targetBitrate).append("\n")

        if (actualBitrate != null)
            encoderStats.append("Actual BR: ").append(actualBitrate).append("\n")

        // Writes "CPU%: current/average. Freq: scale" with no trailing newline, so it is always
        // the last line of the encoder block.
        cpuMonitor?.let { encoderStats.append("CPU%: ").append(it.getCpuUsageCurrent()).append("/").append(it.getCpuUsageAverage()).append(". Freq: ").append(it.getFrequencyScaleAverage()) }

        // All five keys are always present. A section with no matching reports maps to an empty
        // string.
        return hashMapOf(
            InternalStatsTypes.ENCODER to encoderStats.toString(),
            InternalStatsTypes.SENDER to senderStats.toString(),
            InternalStatsTypes.RECEIVER to receiverStats.toString(),
            InternalStatsTypes.CONNECTION to connectionStats.toString(),
            InternalStatsTypes.BANDWIDTH to bandWidthStats.toString()
        )
    }
}
