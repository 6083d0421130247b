package com.privator.core_av.subscriber

import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.room.RoomActor
import com.privator.core_av.view.StreamView

/** Subscriber interface */
interface Subscriber : RoomActor {
    /** Subscribe state */
    val state: SubscriberState

    /** The subscribed stream */
    override val stream: Stream

    /** Add a new Subscribe observer to the subscriber
     * @param observer a [SubscriberObserver] to observe subscribe operations
     * @return a [Subscriber]
     * */
    fun addSubscribeObserver(observer: SubscriberObserver): Subscriber

    /** Remove a Subscribe observer from the subscriber
     * @param observer a [SubscriberObserver] to observe subscribe operations
     * @return a [Subscriber]
     * */
    fun removeSubscribeObserver(observer: SubscriberObserver): Subscriber

    /** List of [SubscriberObserver] observing the subscriber */
    val observers: List<SubscriberObserver>

    /** Set the [StreamView] and [OnStreamListener] to show [stream] on a view
     * @param view a [StreamView]
     * @param streamListener a [OnStreamListener]
     * @return a [Subscriber]
     */
    fun setView(view: StreamView, streamListener: OnStreamListener): Subscriber

    /**
     * Release the stream view
     */
    fun releaseView()

    /** Set the [Stream] video quality
     * @param videoResolutionQuality a [VideoResolutionQuality]
     * @param videoFpsQuality a [VideoFpsQuality]
     * @return a [Subscriber]
     */
    fun setQuality(videoResolutionQuality: VideoResolutionQuality, videoFpsQuality: VideoFpsQuality): Subscriber

    /** Set the [Stream] subscriber options
     * @param pubSubOptions a [PubSubOptions]
     * @return a [Subscriber]
     */
    fun setOptions(pubSubOptions: PubSubOptions): Subscriber

    /** The subscriber options */
    fun getOptions(): PubSubOptions

    /** Set the bandwidth throttling strategy the next subscribe gives its peer connection
     * @param bandwidthThrottlingStrategy an [AbstractBandwidthThrottlingStrategy]
     * @return a [Subscriber]
     */
    fun setBandwidthThrottlingStrategy(bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy): Subscriber
}
