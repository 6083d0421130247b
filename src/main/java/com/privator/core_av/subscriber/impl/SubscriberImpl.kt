package com.privator.core_av.subscriber.impl

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.socket.listeners.LicodeChannel
import com.privator.core_av.socket.listeners.LicodeChannelListener
import com.privator.core_av.connection.StreamPeerConnection
import com.privator.core_av.connection.listeners.HandshakeSender
import com.privator.core_av.connection.listeners.StreamEventListener
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityConfig
import com.privator.core_av.networking.internal.models.QualityHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityLayer
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.peerconnection.bandwidthThrottling.NetworkAwareBandwidthThrottlingStrategy
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObservable
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.subscriber.VideoFpsQuality
import com.privator.core_av.subscriber.VideoResolutionQuality
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.view.StreamView

import java.lang.ref.WeakReference
import java.util.UUID

internal class SubscriberImpl(stream: Stream, @Transient val roomInfo: RoomInfo?, private var licodeChannel: LicodeChannel?) : Subscriber, SubscriberInternal {
    /** @return the subscriber id */
    override val id: String by lazy { UUID.randomUUID().toString() }

    /** @return the stream associated with the subscriber */
    override var stream: Stream = stream
    /** @return the state of the subscriber */
    override var state: SubscriberState = SubscriberState.UN_SUBSCRIBED
    /** The core AV instance */
    @Transient
    val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
    /** The observers associated to this object */
    @Transient
    var observable: SubscriberObservable = SubscriberObservable()
    /** List of options for the subscriber */
    var pubSubOptions = PubSubOptions(stream.hasAudio, stream.hasVideo).also { it.muteStream = MuteStreamOption(false, false) }
    /** Peer connection agent created for this Subscriber */
    @Transient
    var peerConnectionAgent: StreamPeerConnection? = null
    /** The view used to render the subscriber stream.*/
    @Transient
    var displayView: WeakReference<StreamView?>? = null
    /** Renderer callback to set as the same callback of the play method. */
    private var streamListener: OnStreamListener? = null
    /** handshake signals channel listener */
    var channelListener: LicodeChannelListener
    /**
     * The stream events listener used to be notified for any event happening
     * on this stream.
     */
    val streamEventListener: StreamEventListener
    /**
     * The stream signal listener used from [StreamPeerConnection] to send
     * client signalling messages to remote peer.
     */
    var streamSignalListener: HandshakeSender
    private var bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy? = null

    /** Cached mute state **/
    private var lastAudioMuted: Boolean? = null
    private var lastVideoMuted: Boolean? = null

    /** Centralised helper for applying mute toggles and propagating them to licode. */
    private fun applyMuteState(audioMuted: Boolean? = null, videoMuted: Boolean? = null) {
        // A null argument means "leave this media alone"; a non-null one counts as a change only
        // when it differs from the cached value, and before subscribe() seeds the cache a null
        // cache makes any value a change.
        val audioChanged = audioMuted != null && lastAudioMuted != audioMuted
        val videoChanged = videoMuted != null && lastVideoMuted != videoMuted

        if (!audioChanged && !videoChanged) return

        if (audioChanged && audioMuted != null) {
            stream.setAudioEnabled(!audioMuted)
            lastAudioMuted = audioMuted
            observable.onLocalSubscriberAudioMuted(this, audioMuted)
        }
        if (videoChanged && videoMuted != null) {
            stream.setVideoEnabled(!videoMuted)
            lastVideoMuted = videoMuted
            observable.onLocalSubscriberVideoMuted(this, videoMuted)
        }

        // One update covers both media, so a call that changes audio and video together sends a
        // single message.
        licodeChannel?.updateStream(stream)
    }

    private fun handleLicodeMessage(licodeMessage: LicodeHandshakeMessage): Boolean {
        // Messages arriving after a terminal state are ignored, because the peer connection was
        // already disposed in changeState.
        if (state == SubscriberState.DISPOSED || state == SubscriberState.FAILED) return false
        // Every subscriber listening on the shared channel receives all messages, so only those
        // for this stream are handled.
        if (licodeMessage.streamId != stream.streamId) return false
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, null, "Subscriber received a licode message ${licodeMessage.msg}")
        // This assumes subscribe() created the agent before adding the channel listener; that
        // order guarantees it is non-null here.
        peerConnectionAgent!!.onHandshakeMessage(licodeMessage)
        return true
    }

    init {
        channelListener = object : LicodeChannelListener() {
            override fun onStreamFailed(streamId: String?) {
                super.onStreamFailed(streamId)
                // The channel listener is shared by every stream, so a failure for another stream
                // must not fail this subscriber.
                if (streamId != stream.streamId) return
                coreAV.logger?.info(CoreLogger.SUBSCRIBER, null, "Subscriber did not connect to room.")
                coreAV.logger?.debug(CoreLogger.SUBSCRIBER, null, "Subscriber = ${this@SubscriberImpl} did not connect to room.")
                fail("Subscriber failed to connect to the room.")
            }

            override fun onStreamConfigChanged(streamId: String, config: StreamConfig) {
                if (stream.streamId != streamId) return
                // When the caller fixed a mute option, the result is the OR of the local and
                // server wishes, so the server can mute but never unmute what the caller muted.
                // Without an option, the server state is applied directly.
                if (stream.isAudioMuted != config.audioMuted) {
                    val muteObject = pubSubOptions.muteStream
                    if (muteObject != null) {
                        // if mute object is not null we cannot change local audio state
                        disableAudio((muteObject.audio || config.audioMuted))
                    } else {
                        // We apply server requests
                        stream.setAudioEnabled(!config.audioMuted)
                        lastAudioMuted = config.audioMuted
                        observable.onLocalSubscriberAudioMuted(this@SubscriberImpl, stream.isAudioMuted)
                    }
                }

                if (stream.isVideoMuted != config.videoMuted) {
                    val muteObject = pubSubOptions.muteStream
                    if (muteObject != null) {
                        // if mute object != null we cannot change local video state
                        disableVideo((muteObject.video || config.videoMuted))
                    } else {
                        // We apply server requests
                        stream.setVideoEnabled(!config.videoMuted)
                        lastVideoMuted = config.videoMuted
                        observable.onLocalSubscriberVideoMuted(this@SubscriberImpl, stream.isVideoMuted)
                    }
                }

                if (stream.isScreenshare != config.screen) {
                    stream.isScreenshare = config.screen
                    observable.onLocalSubscriberStartedScreenSharing(this@SubscriberImpl, stream.isScreenshare)
                }
            }

            override fun onHandshake(licodeMessage: LicodeHandshakeMessage) {
                super.onHandshake(licodeMessage)
                handleLicodeMessage(licodeMessage)
            }
        }
        streamEventListener = object : StreamEventListener {
            override fun onStreamAdded(stream: Stream) {
                // The peer connection may hand back a different Stream instance, and later
                // signalling compares against this field.
                this@SubscriberImpl.stream = stream
                observable.onLocalSubscriberAdded(this@SubscriberImpl)
                val view = displayView?.get()
                // If setView ran before the media arrived, playback starts here; otherwise setView
                // itself starts it.
                if (view != null) streamListener?.onReadyToPlay(view, stream)
            }

            override fun onStreamRemoved(stream: Stream) {
                // Nothing to do for this moment.
            }
        }

        streamSignalListener = object : HandshakeSender {
            override fun sendMessage(licodeMessage: LicodeHandshakeMessage) {
                licodeChannel?.sendMessage(licodeMessage)
            }

            override fun sendError(message: String) {
                fail(message)
            }
        }
    }

    /**
     * Change state method used internally to manage the state of the subscriber.
     * Please note that after the failed and disposed state no operations are allowed
     * and state cannot change anymore.
     *
     * @param state the state to apply
     */
    fun changeState(state: SubscriberState, method: () -> Unit) {
        // FAILED and DISPOSED are terminal: once either is set, later fail or dispose calls only
        // log, and their callbacks never run twice.
        if (this.state == SubscriberState.FAILED || this.state == SubscriberState.DISPOSED) {
            coreAV.logger?.warn(CoreLogger.SUBSCRIBER, null, "subscriber already cleared")
            return
        }
        coreAV.logger?.info(CoreLogger.SUBSCRIBER, null, "subscriber clearing...")
        releaseView()
        peerConnectionAgent?.dispose()
        this.state = state
        // Notify all observers
        observable.onLocalSubscriberStateChanged(this, state)
        // Dropping the channel here makes later sends, updates and quality requests no-ops, and
        // makes onSubscribed report an error instead of creating an offer.
        licodeChannel = null
        // The callback runs after observers have been told of the new state, so removeAllObservers
        // inside it cannot swallow that notification.
        method()
    }

    /**
     * Depending if you have a recoverable or unrecoverable error use or not this
     * method to disable the subscriber. An error was thrown during the process.
     */
    fun fail(message: String) {
        // Unsubscribe runs before changeState, because changeState nulls licodeChannel and the
        // unsubscribe and removeListener calls would then do nothing.
        unsubscribe()
        changeState(SubscriberState.FAILED) {
            // Notify
            observable.onLocalSubscriberError(this, message)
            // Free for gc
            observable.removeAllObservers()
        }
    }

    /**
     * Called on subscribed to stream
     */
    fun onSubscribed() {
        // Error during subscribe
        if (licodeChannel == null) {
            observable.onLocalSubscriberError(this, "Failed to subscribe!")
            return
        }
        //Subscribe to peer
        if (peerConnectionAgent != null) {
            // Only routed rooms get an offer from this side; a null roomInfo counts as not routed.
            val isRoutedRoom = roomInfo?.roomType == RoomType.ROUTED
            peerConnectionAgent!!.createOffer(isRoutedRoom)
        }
        // Connected with success
        state = SubscriberState.SUBSCRIBED
        // Notify all observers
        observable.onLocalSubscriberStateChanged(this, state)
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, null, "Subscriber $this subscribed")
    }

    /**
     * Provides a list of observers actually observing this object
     *
     * @return a list of observers
     */
    override val observers: List<SubscriberObserver>
        get() = observable.observers

    /**
     * Add subscriber state observer
     */
    override fun addSubscribeObserver(observer: SubscriberObserver): Subscriber {
        observable.addObserver(observer)
        return this
    }

    /**
     * Remove subscriber state observer
     */
    override fun removeSubscribeObserver(observer: SubscriberObserver): Subscriber {
        observable.removeObserver(observer)
        return this
    }

    /**
     * Subscribe the stream to see and hear remote user
     */
    override fun subscribe(): Subscriber {
        state = SubscriberState.SUBSCRIBING
        observable.onLocalSubscriberStateChanged(this, state)
        coreAV.logger?.info(CoreLogger.SUBSCRIBER, null, "subscribing...")
        // A network-aware strategy is used unless one was passed through
        // setBandwidthThrottlingStrategy.
        bandwidthThrottlingStrategy = bandwidthThrottlingStrategy ?: NetworkAwareBandwidthThrottlingStrategy(coreAV.mContext!!, 1000, 600)
        licodeChannel?.addListener(channelListener)
        // Running this first clamps withAudio and withVideo to what the stream actually has,
        // before the peer connection reads them below.
        setOptions(this.pubSubOptions) // Update logic options
        // The cache is seeded from the option-adjusted stream, so the first disableAudio or
        // disableVideo with the same value sends nothing.
        lastAudioMuted = stream.isAudioMuted
        lastVideoMuted = stream.isVideoMuted
        // An existing agent is reused, but changeState disposes it without clearing the reference,
        // so a subscribe after a terminal state keeps the disposed agent.
        if (peerConnectionAgent == null) peerConnectionAgent = StreamPeerConnection(
                stream, roomInfo?.iceServers, pubSubOptions.withAudio, pubSubOptions.withVideo, bandwidthThrottlingStrategy, streamEventListener, streamSignalListener)
        licodeChannel?.subscribe(stream, pubSubOptions.muteStream, { onSubscribed() }, SubscribeFailureHandler(this))
        return this
    }

    /**
     * Unsubscribe the stream to be seen and heard remote user
     */
    override fun unsubscribe() {
        // An unsubscribe in any other state, including the one fail() makes, does nothing, so
        // repeated calls are harmless.
        if (state != SubscriberState.SUBSCRIBED && state != SubscriberState.SUBSCRIBING) return
        coreAV.logger?.info(CoreLogger.SUBSCRIBER, null, "subscriber unsubscribing...")
        state = SubscriberState.UN_SUBSRIBING
        observable.onLocalSubscriberStateChanged(this, state)
        licodeChannel?.unsubscribe(stream)
        licodeChannel?.removeListener(channelListener)
        // The UN_SUBSRIBING state is only transient; both states are reported synchronously,
        // without waiting for the server.
        state = SubscriberState.UN_SUBSCRIBED
        observable.onLocalSubscriberStateChanged(this, state)
    }

    override fun dispose() {
        coreAV.logger?.info(CoreLogger.SUBSCRIBER, null, "dispose subscriber")
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, null, "disposing $this")
        // As in fail(), unsubscribe runs while changeState has not yet dropped the channel.
        unsubscribe()
        changeState(SubscriberState.DISPOSED) {
            // Remove observers
            observable.removeAllObservers()
            coreAV.logger?.info(CoreLogger.SUBSCRIBER, null, "subscriber disposed")
        }
    }

    /**
     * Show the stream video in a layout by setting a surface view in
     * order to render stream.
     *
     * @param view     the surface renderer.
     * @param streamListener the render stream listener.
     */
    override fun setView(view: StreamView, streamListener: OnStreamListener): Subscriber {
        this.streamListener = streamListener
        // The weak reference lets the view be collected while this subscriber is alive; view then
        // returns null.
        displayView = WeakReference(view)
        // With no media yet, onStreamAdded triggers onReadyToPlay later.
        if (stream.mediaStream != null) streamListener.onReadyToPlay(view, stream)
        return this
    }

    /**
     * Remove view used to stop video to be rendered in the current view
     */
    override fun releaseView() {
        displayView?.get()?.stop()
        streamListener = null
        displayView = null
    }

    /**
     * @return the view previously attached
     */
    override val view: StreamView? get() = displayView?.get()

    /**
     * Sets the quality of the subscriber by sending a quality request through the licode channel.
     *
     * @param videoResolutionQuality the requested [VideoResolutionQuality]
     * @param videoFpsQuality        the requested [VideoFpsQuality]
     * @return the subscriber so we can concatenate the methods
     */
    override fun setQuality(videoResolutionQuality: VideoResolutionQuality, videoFpsQuality: VideoFpsQuality): Subscriber {
        val licodeMessage = LicodeHandshakeMessage().apply {
            this.streamId = stream.streamId
            msg = QualityHandshakeMessage(QualityConfig(QualityLayer(videoFpsQuality, videoResolutionQuality)))
        }
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, null, "Requested to change quality for subscriber ${licodeMessage.msg}")
        licodeChannel?.sendMessage(licodeMessage)
        return this
    }

    /**
     * Change the subscription options
     *
     * @param pubSubOptions the new options
     */
    override fun setOptions(pubSubOptions: PubSubOptions): Subscriber {
        // An option can only narrow what the stream offers. For example, hasVideo=false with
        // withVideo=true gives false.
        this.pubSubOptions.withAudio = stream.hasAudio && pubSubOptions.withAudio
        this.pubSubOptions.withVideo = stream.hasVideo && pubSubOptions.withVideo
        this.pubSubOptions.muteStream = pubSubOptions.muteStream

        // Writing back into the stream makes a later narrowing permanent: once hasAudio is false,
        // no option can turn audio on again.
        stream.hasAudio = this.pubSubOptions.withAudio
        stream.hasVideo = this.pubSubOptions.withVideo
        // A null muteStream keeps the stream's current mute flags instead of resetting them.
        stream.isAudioMuted = this.pubSubOptions.muteStream?.audio ?: stream.isAudioMuted
        stream.isVideoMuted = this.pubSubOptions.muteStream?.video ?: stream.isVideoMuted
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, null, "Changed subscriber stream options " + stream)
        return this
    }

    /**
     * Return the [PubSubOptions] associated to the subscriber.
     */
    override fun getOptions(): PubSubOptions {
        return pubSubOptions
    }

    override fun disableAudio(disable: Boolean) {
        applyMuteState(disable, null)
    }

    override fun disableVideo(disable: Boolean) {
        applyMuteState(null, disable)
    }

    /**
     * Set the bandwidth throttling strategy to used into the peer connection.
     *
     * @param bandwidthThrottlingStrategy The strategy
     * @return This object for method chaining.
     */
    override fun setBandwidthThrottlingStrategy(bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy): Subscriber {
        // This takes effect only if it is called before subscribe() builds the peer connection.
        this.bandwidthThrottlingStrategy = bandwidthThrottlingStrategy
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact runtime class must match, so a different Subscriber implementation that has
        // the same id is never equal.
        if (javaClass != other?.javaClass) return false
        other as Subscriber
        return id == other.id
    }

    /**
     * The id is random and lazy, so equality is per instance, stable for its lifetime, and
     * consistent with equals.
     */
    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String {
        return "Subscriber(id=$id, stream=$stream, state=$state, observers=$observable, options=$pubSubOptions, licodeChannel=$licodeChannel, roomInfo=$roomInfo, peerConnectionAgent=$peerConnectionAgent, displayView=$displayView, bandwidthThrottlingStrategy=$bandwidthThrottlingStrategy)"
    }


}
