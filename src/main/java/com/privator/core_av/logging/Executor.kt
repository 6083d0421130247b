/*
 * Runs the task on a pool thread, which only posts function to the core's mainThread, so function
 * never runs inline.
 */
package com.privator.core_av.logging

import com.privator.core_av.PrivatorCoreAV
import java.util.concurrent.ExecutorService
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

/**
 * The non-extension form of [executeOnMainThread].
 */
@JvmName("executeOnMainThreadWith")
fun executeOnMainThread(executor: ThreadPoolExecutor, function: () -> Unit) = executor.executeOnMainThread(function)

/**
 * Runs [function] on [executor].
 */
fun runOnExecutor(executor: ExecutorService, function: () -> Unit) = executor.execute(function)

/**
 * Runs [function] on [executor].
 */
fun execute(executor: ExecutorService, function: () -> Unit) = executor.execute(function)

/**
 * Hands observer notifications to the core executor, which posts them to the main thread.
 */
object ExecutorRunner {
    fun execute(executor: ThreadPoolExecutor, function: () -> Unit) = executor.executeOnMainThread(function)
}
