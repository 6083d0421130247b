/*
 * Adapts a Kotlin function into a WebRTC StatsObserver, so stats reports can be passed to a
 * lambda.
 */
package com.privator.core_av.connection

import org.webrtc.StatsObserver
import org.webrtc.StatsReport

internal class StatsObserverAdapter(private val function: (Array<StatsReport>) -> Unit) : StatsObserver {
    override fun onComplete(reports: Array<StatsReport>) {
        function(reports)
    }
}
