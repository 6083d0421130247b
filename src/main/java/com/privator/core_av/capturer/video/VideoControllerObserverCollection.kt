package com.privator.core_av.capturer.video

import com.privator.android_common.observer.ObserverCollection

/**
 * Observer collection for video capturer controller
 */
interface VideoControllerObserverCollection : ObserverCollection<VideoControllerObserver>, VideoControllerObserver
