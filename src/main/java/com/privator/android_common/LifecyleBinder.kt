/*
 * Adds an observer that turns each lifecycle event of the owner into the matching LifecycleEvents
 * call. ON_ANY and null events are ignored.
 */
package com.privator.android_common

import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Forwards the lifecycle of an activity (or any [LifecycleOwner]) to [LifecycleEvents]; the
 * observer removes itself once the owner is destroyed.
 */
object LifecyleBinder {
    fun bind(owner: LifecycleOwner, events: LifecycleEvents) {
        owner.lifecycle.addObserver(object : GenericLifecycleObserver {
            override fun onStateChanged(source: LifecycleOwner?, event: Lifecycle.Event?) {
                when (event) {
                    Lifecycle.Event.ON_CREATE -> events.create()
                    Lifecycle.Event.ON_START -> events.start()
                    Lifecycle.Event.ON_RESUME -> events.resume()
                    Lifecycle.Event.ON_PAUSE -> events.pause()
                    Lifecycle.Event.ON_STOP -> events.stop()
                    Lifecycle.Event.ON_DESTROY -> {
                        // The observer is removed before destroy() is forwarded, so it receives no
                        // more events and the owner stops holding the events object.
                        owner.lifecycle.removeObserver(this)
                        events.destroy()
                    }
                    else -> Unit
                }
            }
        })
    }
}
