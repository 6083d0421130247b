package com.privator.core_av.capturer

import com.privator.core_av.Stream
import com.privator.core_av.utils.AbstractObservable
import com.privator.core_av.utils.extensions.execute

/**
 * Fans each capturer event out to every registered observer, re-posting the dispatch on the core
 * executor instead of calling observers on the caller's thread.
 */
class CapturerObservable : AbstractObservable<CapturerObserver>(), CapturerObserver {
    override fun onCapturerResumed(capturer: Capturer) {
        // Observers run later on the executor, so an event raised here is not yet delivered when
        // this method returns.
        coreAV.executor.execute {
            observers.forEach {
                it.onCapturerResumed(capturer)
            }
        }
    }

    override fun onCapturerPaused(capturer: Capturer) {
        coreAV.executor.execute {
            observers.forEach {
                it.onCapturerPaused(capturer)
            }
        }
    }

    override fun onCapturerStarted(capturer: Capturer, stream: Stream) {
        coreAV.executor.execute {
            observers.forEach {
                it.onCapturerStarted(capturer, stream)
            }
        }
    }

    override fun onCapturerError(capturer: Capturer, error: CapturerException) {
        coreAV.executor.execute {
            observers.forEach {
                it.onCapturerError(capturer, error)
            }
        }
    }
}
