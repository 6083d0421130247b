/*
 * Callbacks for a publisher's added, error, state-change and audio or video mute events, each
 * passing the publisher concerned.
 */
package com.privator.core_av.publisher

interface PublisherObserver {

    fun onLocalPublisherAdded(publisher: Publisher)

    fun onLocalPublisherError(publisher: Publisher, reason: String)

    fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState)

    fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean)

    fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean)
}
