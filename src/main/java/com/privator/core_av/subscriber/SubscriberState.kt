package com.privator.core_av.subscriber

/** Subscriber state
 * - UN_SUBSCRIBED the unsubscription has succeeded
 * - SUBSCRIBING the subscriber is subscribing
 * - SUBSCRIBED the subscription has succeeded and the subscriber is streaming
 * - UN_SUBSRIBING the subscriber is un-subscribing
 * - DISPOSED the subscriber has been disposed
 * - FAILED the subscription has failed
 * */
enum class SubscriberState {

    /** The subscriber is not subscribing */
    UN_SUBSCRIBED,

    /** The subscriber is subscribing */
    SUBSCRIBING,

    /** The subscriber is subscribed */
    SUBSCRIBED,

    /** The subscriber is un-subscribing */
    UN_SUBSRIBING,

    /** The subscriber has been disposed */
    DISPOSED,

    /** The subscription has failed */
    FAILED,
}
