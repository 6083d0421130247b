/*
 * Callbacks through which a Subscriber reports subscription events; they are registered with
 * addSubscribeObserver and removed with removeSubscribeObserver. Every method receives the
 * Subscriber that raised the event, so one observer can serve several subscribers. The new state,
 * error reason, mute flag or screen-sharing flag arrives as a separate argument.
 */
package com.privator.core_av.subscriber

/**
 * No method has a default body, so an implementer must override all six, even the ones it ignores.
 */
interface SubscriberObserver {
    /**
     * Called when a stream has been subscribed
     * @param subscriber a [Subscriber]
     */
    fun onLocalSubscriberAdded(subscriber: Subscriber)

    /**
     * Called when a stream send a subscription error
     * @param subscriber a [Subscriber]
     * @param reason a [String]
     */
    fun onLocalSubscriberError(subscriber: Subscriber, reason: String)

    /**
     * Called when a stream change it's state
     * @param subscriber a [Subscriber]
     * @param state [SubscriberState]
     */
    fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState)

    /**
     * Called when the audio of the stream has been muted or unmuted
     * @param subscriber a [Subscriber]
     * @param muted
     */
    fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean)

    /**
     * Called when the video of the stream has been muted or unmuted
     * @param subscriber a [Subscriber]
     * @param muted
     */
    fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean)

    /**
     * Called when the stream starts or stops screen sharing
     * @param subscriber a [Subscriber]
     * @param started
     */
    fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean)
}
