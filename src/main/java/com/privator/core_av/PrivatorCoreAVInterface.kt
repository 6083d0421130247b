package com.privator.core_av

/**
 * Entry point returned by PrivatorCoreAV.init and initWithDefaults.
 */
interface PrivatorCoreAVInterface {
    fun release()
}
