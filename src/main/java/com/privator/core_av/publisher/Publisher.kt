/*
 * Defines the local media sender that a room hands out through create(user). It carries the user,
 * its lifecycle state, its publish options and an optional capturer, and adds recording through
 * Recordable. Setup methods return a Publisher so calls can be chained, for example setCapturer,
 * then addPublisherObserver, then setView.
 */
package com.privator.core_av.publisher

import com.privator.core_av.BaseUser
import com.privator.core_av.OnStreamListener
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.room.RoomActor
import com.privator.core_av.view.StreamView

interface Publisher : RoomActor, Recordable {

    val user: BaseUser

    val state: PublisherState

    val options: PubSubOptions

    val capturer: Capturer?

    fun setCapturer(capturer: Capturer): Publisher = setCapturer(capturer, null)

    /**
     * A call with only a capturer resolves to the one-argument overload above, which forwards null
     * as muteOption.
     */
    fun setCapturer(capturer: Capturer, muteOption: MuteStreamOption? = null): Publisher

    fun addPublisherObserver(observer: PublisherObserver): Publisher

    val observers: List<PublisherObserver>

    fun removePublisherObserver(observer: PublisherObserver): Publisher

    fun setBandwidthThrottlingStrategy(bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy): Publisher

    fun setView(view: StreamView, streamListener: OnStreamListener): Publisher

    fun releaseView()
}
