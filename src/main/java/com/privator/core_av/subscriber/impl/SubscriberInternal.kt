package com.privator.core_av.subscriber.impl

import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberOperations

/**
 * Subscriber that also exposes the subscriber operations
 */
interface SubscriberInternal : Subscriber, SubscriberOperations
