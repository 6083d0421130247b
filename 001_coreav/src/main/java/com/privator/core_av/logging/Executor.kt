/*
 * Runs the task on a pool thread, which only posts function to the core's mainThread, so function
 * never runs inline.
 */
package com.privator.core_av.logging

import com.privator.core_av.PrivatorCoreAV
import java.util.concurrent.ThreadPoolExecutor

/**
 * Submits a task to this executor that then posts [function] to the main thread.
 */
fun ThreadPoolExecutor.executeOnMainThread(function: () -> Unit) {
    val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
    execute {
        coreAV.mainThread.post {
            function()
        }
    }
}
