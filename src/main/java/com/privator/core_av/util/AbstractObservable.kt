/*
 * Keeps a list of observers whose add, remove and clear calls are all handed to the core executor
 * and applied later through executeOnMainThread, so these methods never change the list on the
 * calling thread.
 */
package com.privator.core_av.util

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.logging.executeOnMainThread

open class AbstractObservable<T> {

    var observers = mutableListOf<T>()
    /**
     * Read once at construction; the !! throws if PrivatorCoreAV.instance is not yet set.
     */
    protected val coreAV: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
    
    open fun addObserver(observer: T) {
        coreAV.executor.executeOnMainThread {
            observers.add(observer)
        }
    }

    open fun removeObserver(observer: T) {
        coreAV.executor.executeOnMainThread {
            // add does not check for duplicates, so this removes only the first matching entry.
            val index = observers.indexOf(observer)
            if (index >= 0) observers.removeAt(index)
        }
    }

    open fun removeAllObservers() {
        coreAV.executor.executeOnMainThread {
            observers.clear()
        }
    }
}
