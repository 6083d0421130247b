package com.privator.core_av.utils.logging.internal

import android.content.Context
import java.io.File

/**
 * Reads the system's CPU load from /proc/stat and the cores' clock scaling from sysfs. Each
 * [getCpuUsageCurrent] takes a new sample; the other figures average all samples so far. Where a
 * file can't be read (Android 8 restricts /proc/stat to system apps), the figures stay 0.
 */
internal class CpuMonitor(@Suppress("UNUSED_PARAMETER") context: Context) {

    private var lastBusy = 0L
    private var lastTotal = 0L
    private var current = 0
    private var usageSum = 0L
    private var scaleSum = 0.0
    private var samples = 0

    /**
     * CPU usage in percent since the previous sample.
     */
    @Synchronized
    fun getCpuUsageCurrent(): Int {
        val times = readText("/proc/stat")?.lineSequence()?.firstOrNull()
            ?.split(Regex("\\s+"))?.drop(1)?.mapNotNull { it.toLongOrNull() } ?: return current
        if (times.size < 4) return current
        val idle = times[3] + times.getOrElse(4) { 0 }
        val total = times.sum()
        val busy = total - idle
        if (total > lastTotal) current = (100 * (busy - lastBusy) / (total - lastTotal)).toInt()
        lastBusy = busy
        lastTotal = total
        usageSum += current
        scaleSum += frequencyScale()
        samples++
        return current
    }

    /**
     * The average CPU usage in percent over all samples.
     */
    @Synchronized
    fun getCpuUsageAverage(): Int = if (samples == 0) 0 else (usageSum / samples).toInt()

    /**
     * The average share of their maximum clock the cores ran at, in percent, over all samples.
     */
    @Synchronized
    fun getFrequencyScaleAverage(): Int = if (samples == 0) 0 else (100 * scaleSum / samples).toInt()

    private fun frequencyScale(): Double {
        val scales = (0 until Runtime.getRuntime().availableProcessors()).mapNotNull { core ->
            val dir = "/sys/devices/system/cpu/cpu$core/cpufreq"
            val cur = readText("$dir/scaling_cur_freq")?.trim()?.toDoubleOrNull()
            val max = readText("$dir/cpuinfo_max_freq")?.trim()?.toDoubleOrNull()
            if (cur != null && max != null && max > 0) cur / max else null
        }
        return if (scales.isEmpty()) 0.0 else scales.average()
    }

    private fun readText(path: String) = try {
        File(path).readText()
    } catch (e: Exception) {
        null
    }
}
