package com.privator.core_av.capturer

import com.privator.core_av.Stream
import com.privator.core_av.logging.executeOnMainThread
import com.privator.core_av.util.AbstractObservable

/**
 * Fans each capturer event out to every registered observer, re-posting the dispatch through the
 * core executor to the main thread instead of calling observers on the caller's thread. Observer
 * adds and removes take the same path, so an observer added before an event is raised gets it.
 */
class CapturerObservable : AbstractObservable<CapturerObserver>(), CapturerObserver {
    override fun onCapturerResumed(capturer: Capturer) {
        // Observers run later on the main thread, so an event raised here is not yet delivered
        // when this method returns.
        coreAV.executor.executeOnMainThread {
            observers.forEach {
                it.onCapturerResumed(capturer)
            }
        }
    }

    override fun onCapturerPaused(capturer: Capturer) {
        coreAV.executor.executeOnMainThread {
            observers.forEach {
                it.onCapturerPaused(capturer)
            }
        }
    }

    override fun onCapturerStarted(capturer: Capturer, stream: Stream) {
        coreAV.executor.executeOnMainThread {
            observers.forEach {
                it.onCapturerStarted(capturer, stream)
            }
        }
    }

    override fun onCapturerError(capturer: Capturer, error: CapturerException) {
        coreAV.executor.executeOnMainThread {
            observers.forEach {
                it.onCapturerError(capturer, error)
            }
        }
    }
}
