/*
 * Logs a failed subscribe attempt with its reason under the SUBSCRIBER target, then fails the
 * wrapped subscriber; it is passed around as a plain (String) -> Unit callback.
 */
package com.privator.core_av.subscriber.impl

import com.privator.core_av.utils.logging.CoreLogger

/**
 * Session subscribe failure listener
 *
 * @param subscriber a [SubscriberImpl] instance
 */
internal class SubscribeFailureHandler(private val subscriber: SubscriberImpl) : ((String) -> Unit) {

    /**
     * On subscribe failed
     *
     * @param reason failure reason
     */
    override fun invoke(reason: String) {
        // The incoming reason appears only in this log line, because the subscriber is failed with
        // a fixed message.
        subscriber.coreAV.logger?.error(CoreLogger.SUBSCRIBER, message = "Subscribing failed with reason = $reason")
        // Trigger the subscriber failed callback
        subscriber.fail("subscription failed")
    }
}
