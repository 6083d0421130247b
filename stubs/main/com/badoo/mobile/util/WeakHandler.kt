/*
 * Stand-in for com.badoo.mobile.util.WeakHandler (not served by Maven Central): the members the
 * library calls, run on a plain android.os.Handler.
 */
package com.badoo.mobile.util

import android.os.Handler
import android.os.Looper

class WeakHandler(looper: Looper = Looper.myLooper()!!) {
    private val handler = Handler(looper)

    fun post(runnable: Runnable): Boolean = handler.post(runnable)
}
