package com.privator.core_av.utils.logging

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.utils.logging.internal.InternalStatsLoggerParser
import org.webrtc.StatsReport
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Logs the internal call statistics of every peer connection: while any stats command is
 * registered, it runs each one every [PERIOD_MS], parses the reports with
 * [InternalStatsLoggerParser] and writes the blocks to the core logger.
 */
internal object InternalStatsLogger {

    private const val PERIOD_MS = 2000L

    private val commands = ConcurrentHashMap<String, ((Array<StatsReport>) -> Unit) -> Unit>()

    private var scheduler: ScheduledExecutorService? = null

    private var parser: InternalStatsLoggerParser? = null

    /**
     * Registers the stats [command] of the connection [id]; the first one starts the period.
     */
    @Synchronized
    fun addCommand(id: String, command: ((Array<StatsReport>) -> Unit) -> Unit) {
        commands[id] = command
        if (scheduler == null) scheduler = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleAtFixedRate({ commands.values.forEach { it(::log) } }, PERIOD_MS, PERIOD_MS, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Unregisters the command of the connection [id]; the last one stops the period.
     */
    @Synchronized
    fun removeCommand(id: String) {
        commands.remove(id)
        if (commands.isEmpty()) stop()
    }

    /**
     * Drops every command and stops.
     */
    @Synchronized
    fun destroy() {
        commands.clear()
        stop()
    }

    private fun stop() {
        scheduler?.shutdownNow()
        scheduler = null
    }

    @Synchronized
    private fun log(reports: Array<StatsReport>) {
        val coreAV = PrivatorCoreAV.instance as? PrivatorCoreAV ?: return
        val logger = coreAV.logger ?: return
        val context = coreAV.mContext ?: return
        val blocks = (parser ?: InternalStatsLoggerParser(context).also { parser = it }).log(reports)
        blocks.forEach { (type, block) ->
            if (block.isNotEmpty()) logger.debug(CoreLogger.PEER_CONNECTION, "InternalStats", "$type\n$block")
        }
    }
}
