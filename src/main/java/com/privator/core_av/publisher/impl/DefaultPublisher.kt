/*
 * Publishes a local capture stream into a room over a signalling channel and keeps one peer
 * connection agent per remote socket that asks for the stream. setCapturer stores the capturer and
 * derives stream options. publish checks the channel, capturer and stream, moves to PUBLISHING and
 * asks the channel to publish. The success callback, or a publishing request from the channel,
 * reaches onReadyToStream, which builds a StreamPeerConnection and moves to PUBLISHED. Handshake
 * messages are routed between the channel and the agents by peer socket, and capturer pause,
 * resume and error callbacks become mute changes or a failure. unpublish returns to UN_PUBLISHED,
 * while dispose and fail go through clearPublisher into a terminal state that also detaches the
 * channel.
 */
package com.privator.core_av.publisher.impl

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.BaseUser
import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.socket.ConnectionState
import com.privator.core_av.socket.listeners.LicodeChannel
import com.privator.core_av.socket.listeners.LicodeChannelListener
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.CapturerState
import com.privator.core_av.capturer.audio.BaseCapturerAudioInterface
import com.privator.core_av.capturer.audio.CapturerAudio
import com.privator.core_av.capturer.mix.CapturerAudioVideo
import com.privator.core_av.capturer.video.BaseCapturerVideoInterface
import com.privator.core_av.capturer.video.CapturerVideo
import com.privator.core_av.capturer.video.screen.CapturerScreenVideo
import com.privator.core_av.connection.listeners.HandshakeSender
import com.privator.core_av.connection.listeners.StreamEventListener
import com.privator.core_av.connection.StreamPeerConnection
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.peerconnection.bandwidthThrottling.NetworkAwareBandwidthThrottlingStrategy
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObservable
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.publisher.RecordingException
import com.privator.core_av.publisher.RecordingListener
import com.privator.core_av.publisher.exceptions.PublisherException
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType
import com.privator.core_av.room.RoomUser
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.view.StreamView

import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The default Publisher implementation
 * @property coreAV our sdk instance
 * @property licodeChannel the licode channel used to publish the stream
 * @property roomInfo the info of the room the publisher is published in
 */
internal class DefaultPublisher internal constructor(override val user: BaseUser, internal var licodeChannel: LicodeChannel?) : CapturerObserver, PublisherInternal {

    //region [Properties]
    override val id: String by lazy { UUID.randomUUID().toString() }
    /**
     * Created at construction and filled with a RoomUser in init; most methods dereference it with
     * !!, so they rely on it staying non-null.
     */
    override var stream: Stream? = Stream(false)
    /**
     * Construction throws if PrivatorCoreAV.instance is null or is not a PrivatorCoreAV.
     */
    private val coreAV: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
    override var state: PublisherState = PublisherState.UN_PUBLISHED
    internal var observable: PublisherObservable = PublisherObservable()
    override var options: PubSubOptions = PubSubOptions()
    override val capturer: Capturer?
        get() = capturerInternal
    /**
     * Filled by onReadyToStream with one agent per peer request. It is emptied by unpublish and
     * clearPublisher, and trimmed per socket by onUnpublishingRequested.
     */
    internal var peerConnectionAgents: MutableList<StreamPeerConnection>? = mutableListOf()
    override var recordingId: String? = null
    override var isRecording: Boolean = false
    /**
     * canRecord is set by publish for ROUTED rooms, and canStartRecorder is set once
     * onReadyToStream gets past its allowRecording check; startRecording requires both.
     */
    override var canRecord: Boolean = false
    override var canStartRecorder: Boolean = false
    override val view: StreamView?
        get() = displayView?.get()
    override val observers: List<PublisherObserver>
        get() = observable.observers
    internal var displayView: WeakReference<StreamView>? = null //The view where the capturer stream must be played
    internal var roomInfo: RoomInfo? = null
    /**
     * Registered in init and removed only by clearPublisher, so it outlives unpublish;
     * roomListener is only attached from publish until unpublish.
     */
    internal var channelListener: LicodeChannelListener = object : LicodeChannelListener() {
        override fun onPublishingRequested(streamId: String, peerSocket: String) {
            coreAV.logger?.debug(logLevel = CoreLogger.PUBLISHER, msg = "onReadyToStream expected= ${stream!!.streamId} received=$streamId current state =$state")
            // Requests for any other stream id are ignored. allowRecording is true here, so every
            // accepted request adds a new agent for that peer socket.
            if (stream!!.streamId != streamId) return
            this@DefaultPublisher.onReadyToStream(allowRecording = true, streamId = streamId, peerSocket = peerSocket)
        }

        override fun onUnpublishingRequested(streamId: String?, socketId: String) {
            // Only acts while PUBLISHING or PUBLISHED. It disposes and drops every agent matching
            // both the socket and the stream id, and a null streamId matches only agents whose
            // stream id is null.
            if (state == PublisherState.PUBLISHING || state == PublisherState.PUBLISHED)
                // filter builds separate lists, so removing from peerConnectionAgents inside
                // forEach does not change the list being iterated.
                peerConnectionAgents?.filter { it.peerSocket == socketId }?.filter { it.stream?.streamId == streamId }?.apply {
                    this.forEach {
                        it.dispose()
                        peerConnectionAgents?.remove(it)
                    }
                }
        }

        override fun onHandshake(message: LicodeHandshakeMessage) {
            super.onHandshake(message)
            handleLicodeMessage(message)
        }
    }
    internal var roomListener: LicodeChannelListener = object : LicodeChannelListener() {
        override fun onStreamFailed(id: String?) {
            super.onStreamFailed(id)
            // Failures of other streams are ignored. fail unpublishes first and then clears the
            // publisher into FAILED.
            if (id != stream?.streamId) return
            coreAV.logger?.info(logLevel = CoreLogger.PUBLISHER, msg = "Publisher did not connect to room.")
            coreAV.logger?.debug(logLevel = CoreLogger.PUBLISHER, msg = "Publisher = ${this@DefaultPublisher} did not connect to room.")
            fail("Publisher failed to connect to the room.")
        }
    }
    private var streamListener: OnStreamListener? = null
    private var bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy? = null
    /**
     * Null until publish seeds them from the stream flags. applyMuteState compares against them,
     * so a call that repeats the current value does nothing.
     */
    private var audioMuted: Boolean? = null
    private var videoMuted: Boolean? = null
    //endregion

    //region [Initialization]
    init {
        // With a null channel no listener is attached, and every later channel call is a no-op.
        licodeChannel?.addListener(channelListener)
        stream!!.roomUser = RoomUser().apply {
            userAlias = user.userAlias
            firstName = user.firstName
            lastName = user.lastName
            email = user.email
            image = user.image
        }
    }

    /**
     * Disables the stream audio or video when both the mute option and the stream muted flag are set
     */
    private operator fun MuteStreamOption.invoke(stream: Stream?) {
        // Only disables tracks and never re-enables them. For example, option audio=true with
        // isAudioMuted=false leaves audio on, and a set option with a null stream throws.
        val mutedAudio = this.audio && stream!!.isAudioMuted
        val mutedVideo = this.video && stream!!.isVideoMuted
        if (mutedAudio) stream?.setAudioEnabled(false)
        if (mutedVideo) stream?.setVideoEnabled(false)
    }

    /**
     * A null argument leaves that track alone. Example: audioMuted=false and audio=true calls
     * setAudioEnabled(false), stores true, notifies observers and pushes the stream. Repeating
     * audio=true then returns before updateStream.
     */
    private fun applyMuteState(audio: Boolean? = null, video: Boolean? = null) {
        val applyAudioMuteState = audio != null && audioMuted != audio
        val applyVideoMuteState = video != null && videoMuted != video

        if (!applyAudioMuteState && !applyVideoMuteState) return

        if (applyAudioMuteState && audio != null) {
            stream!!.setAudioEnabled(!audio)
            audioMuted = audio
            observable.onLocalPublisherAudioMuted(publisher = this, muted = audioMuted!!)
        }

        if (applyVideoMuteState && video != null) {
            stream!!.setVideoEnabled(!video)
            videoMuted = video
            observable.onLocalPublisherVideoMuted(publisher = this, muted = videoMuted!!)
        }

        // Sent once per call, even when both audio and video changed.
        licodeChannel?.updateStream(stream!!)
    }

    internal var capturerInternal: Capturer? = null
    //endregion

    //region [Actions]
    override fun addPublisherObserver(observer: PublisherObserver): Publisher {
        observable.addObserver(observer)
        return this
    }

    override fun removePublisherObserver(observer: PublisherObserver): Publisher {
        observable.removeObserver(observer)
        return this
    }

    override fun publish(info: RoomInfo): Publisher {
        // Stored before any check, so onCapturerStarted can call publish again once the capturer
        // starts.
        roomInfo = info
        if (capturer == null)
            // Only a missing capturer throws. The other failed checks return quietly or report
            // through onLocalPublisherError.
            throw PublisherException("Please set a capturer for the publisher!!")

        if (licodeChannel?.connectionState() != ConnectionState.CONNECTED) {
            coreAV.logger?.warn(logLevel = CoreLogger.PUBLISHER, msg = "Call room.publish(Publisher) when the room has been connected, otherwise nothing will be streamed.")
            return this
        }

        // Repeated calls while PUBLISHING or PUBLISHED, or in a terminal state, do nothing.
        if (state != PublisherState.UN_PUBLISHED) return this

        if (capturer?.state == CapturerState.DESTROYED) {
            coreAV.logger?.warn(logLevel = CoreLogger.PUBLISHER, msg = "You have requested to publish, while the capturer is not running.")
            return this
        }

        // The capturer exists but has no stream yet. Because roomInfo is kept, onCapturerStarted
        // will publish when it starts.
        if (capturer?.stream == null) {
            observable.onLocalPublisherError(this, "The capturer has been not be started yet!!!.")
            return this
        }

        if (stream == null || stream!!.roomUser == null) {
            observable.onLocalPublisherError(this, "Failed to publish!")
            return this
        }

        // Recording is only offered in ROUTED rooms.
        this.canRecord = info.roomType == RoomType.ROUTED

        // publish mediaStream
        attachCapturer(capturer!!)

        state = PublisherState.PUBLISHING
        observable.onLocalPublisherStateChanged(publisher = this, state = state)
        coreAV.logger?.info(logLevel = CoreLogger.PUBLISHER, msg = "publishing...")

        // A network-aware strategy is used unless one was given through
        // setBandwidthThrottlingStrategy.
        bandwidthThrottlingStrategy = bandwidthThrottlingStrategy ?: NetworkAwareBandwidthThrottlingStrategy(coreAV.mContext!!, 1000, 600)

        // Attached here so that a stream failure reported by the room fails this publisher.
        licodeChannel?.addListener(roomListener)

        // Sets the mute baseline that later applyMuteState calls compare against.
        audioMuted = stream!!.isAudioMuted
        videoMuted = stream!!.isVideoMuted

        //call licode
        licodeChannel?.publish(user = stream?.roomUser!!,
                stream = stream!!,
                options = info,
                onSuccess = { id -> onReadyToStream(allowRecording = info.roomType == RoomType.ROUTED, streamId = id) },
                onError = { error -> fail(error) })

        return this
    }

    override fun unpublish() {
        // Only leaves PUBLISHED or PUBLISHING. The channel and channelListener stay, so publishing
        // again needs only a new setCapturer, because capturerInternal is cleared below.
        if (state != PublisherState.PUBLISHED && state != PublisherState.PUBLISHING) return

        state = PublisherState.UN_PUBLISHING
        observable.onLocalPublisherStateChanged(publisher = this, state = state)
        coreAV.logger?.info(logLevel = CoreLogger.PUBLISHER, msg = "publisher unpublishing...")

        licodeChannel?.unpublish(stream!!)
        licodeChannel?.removeListener(roomListener)

        releaseView()
        // Releases the capturer and stops receiving its callbacks before the agents are disposed.
        capturer?.also { Capturer.release(it) }
        Capturer.removeCapturerObserver(this)
        peerConnectionAgents?.forEach { it.dispose() }
        peerConnectionAgents?.clear()
        canStartRecorder = false
        isRecording = false
        canRecord = false
        recordingId = null
        capturerInternal = null
        state = PublisherState.UN_PUBLISHED

        observable.onLocalPublisherStateChanged(publisher = this, state = state)
    }

    override fun dispose() {

        /**
         * Clear publisher and remove its observers
         */
        clearPublisher(PublisherState.DISPOSED) {
            // Observers are removed after clearPublisher has sent them the DISPOSED state change.
            observable.removeAllObservers()
            coreAV.logger?.info(logLevel = CoreLogger.PUBLISHER, msg = "publisher disposed")
        }
    }

    fun fail(error: String) {
        // If publishing, this first tells the channel and notifies UN_PUBLISHING and UN_PUBLISHED.
        // clearPublisher then reports FAILED, the error, and drops the observers. If the publisher
        // is already FAILED or DISPOSED, the error is not reported.
        unpublish()
        /**
         * Clear publisher and notify the error to the observers
         */
        clearPublisher(PublisherState.FAILED) {
            observable.onLocalPublisherError(this, error)
            observable.removeAllObservers()
        }
    }

    /**
     * Cleans up object references
     */
    internal fun clearPublisher(state: PublisherState, function: () -> Unit) {
        // Makes the terminal states final: a second dispose or fail only logs a warning and skips
        // function.
        if (this.state == PublisherState.FAILED || this.state == PublisherState.DISPOSED) {
            coreAV.logger?.warn(logLevel = CoreLogger.PUBLISHER, msg = "Publisher already cleared")
            return
        }

        coreAV.logger?.info(logLevel = CoreLogger.PUBLISHER, msg = "clearing publisher...")

        releaseView()
        capturer?.also { Capturer.release(it) }
        Capturer.removeCapturerObserver(this)
        this.capturerInternal = null
        this.peerConnectionAgents?.forEach { it.dispose() }
        this.peerConnectionAgents?.clear()
        this.state = state
        this.canStartRecorder = false
        this.isRecording = false
        this.canRecord = false
        this.recordingId = null

        licodeChannel?.removeListener(roomListener)
        licodeChannel?.removeListener(channelListener)
        // After this, every licodeChannel?. call is a no-op, and publish only logs its warning,
        // because a null connection state is not CONNECTED.
        licodeChannel = null

        observable.onLocalPublisherStateChanged(this, this.state)

        // Runs after the state-change notification, so observers see the terminal state before any
        // error or removal.
        function()
    }

    override fun setCapturer(capturer: Capturer, muteOption: MuteStreamOption?): Publisher {
        this.capturerInternal = capturer
        // Observers are registered on Capturer itself, which is why every capturer callback below
        // checks the capturer id.
        Capturer.addCapturerObserver(this)

        // A capturer implementing both interfaces publishes audio and video.
        val hasAudio = (capturer is BaseCapturerAudioInterface<*>)
        val hasVideo = (capturer is BaseCapturerVideoInterface<*>)
        val options = PubSubOptions(hasAudio, hasVideo)
        // Only ever set here, never cleared.
        if (capturer is CapturerScreenVideo) stream!!.isScreenshare = true
        options.muteStream = muteOption
        // Replaces the previous options entirely, so a null muteOption also clears any earlier
        // mute flags.
        applyOptions(options)

        return this
    }

    /**
     * @ignore
     */
    internal fun onReadyToStream(allowRecording: Boolean = false, streamId: String, peerSocket: String? = null, agent: StreamPeerConnection? = null) {
        // Late callbacks after unpublish, failure or disposal are ignored.
        if (state != PublisherState.PUBLISHING && state != PublisherState.PUBLISHED) return

        // Recorded even when returning early, so handshakes and peer requests for this id are
        // matched afterwards.
        this@DefaultPublisher.stream!!.streamId = streamId

        // In non-ROUTED rooms the publish success callback ends here with state still PUBLISHING.
        // Agents then only come from the channel's onPublishingRequested.
        if (!allowRecording) {
            coreAV.logger?.warn(logLevel = CoreLogger.PUBLISHER, msg = "Publisher is not yet ready to stream")
            return
        }

        this.canStartRecorder = true

        coreAV.logger?.info(logLevel = CoreLogger.PUBLISHER, msg = "published ${this@DefaultPublisher.stream}")

        // A new agent is built unless one is passed in, using the room's ICE servers and the
        // strategy chosen in publish.
        val peerConnectionAgent = agent
                ?: StreamPeerConnection(this@DefaultPublisher.stream, roomInfo?.iceServers, false, false, bandwidthThrottlingStrategy, peerConnectionListener, handshakeListener)

        // Fills the media stream only if attachCapturer has not already set it.
        if (this@DefaultPublisher.stream?.mediaStream == null) this@DefaultPublisher.stream!!.mediaStream = capturerInternal?.stream?.mediaStream

        peerConnectionAgent.addStream(this@DefaultPublisher.stream!!, peerSocket)
        peerConnectionAgents?.add(peerConnectionAgent)

        // onLocalPublisherAdded fires only on the first transition from PUBLISHING. Later peer
        // requests only repeat the PUBLISHED state change.
        if (state == PublisherState.PUBLISHING)
            observable.onLocalPublisherAdded(this)

        this.state = PublisherState.PUBLISHED

        observable.onLocalPublisherStateChanged(publisher = this, state = this.state)
    }

    fun applyOptions(options: PubSubOptions): Publisher {
        this.options = options
        if (stream != null) {
            stream!!.hasAudio = options.withAudio
            stream!!.hasVideo = options.withVideo
            // Without a mute option both flags become false.
            stream!!.isAudioMuted = options.muteStream?.audio ?: false
            stream!!.isVideoMuted = options.muteStream?.video ?: false
        }
        coreAV.logger?.debug(logLevel = CoreLogger.PUBLISHER, msg = "Changed publisher stream options $stream")
        return this
    }

    override fun setView(view: StreamView, streamListener: OnStreamListener): Publisher {
        this.displayView = WeakReference(view)
        this.streamListener = streamListener

        this.capturerInternal?.apply {
            // If the capturer is already running, the view is served immediately. Otherwise
            // onCapturerStarted calls onReadyToPlay later.
            if (this.isRunning()) {
                attachCapturer(this)
                this@DefaultPublisher.streamListener?.onReadyToPlay(view, this@DefaultPublisher.stream!!)
            }
        }

        return this
    }

    override fun releaseView() {
        // Stops playback on the view if it has not been collected, then drops both references.
        displayView?.get()?.stop()
        streamListener = null
        displayView = null
    }

    override fun setBandwidthThrottlingStrategy(bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy): Publisher {
        // Only affects agents created afterwards. If this is set before publish, publish keeps it
        // instead of building the network-aware default.
        this.bandwidthThrottlingStrategy = bandwidthThrottlingStrategy
        return this
    }

    override fun disableAudio(disable: Boolean) {
        applyMuteState(audio = disable)
    }

    override fun disableVideo(disable: Boolean) {
        applyMuteState(video = disable)
    }

    override fun startRecording(listener: RecordingListener) {
        // Checks run in this order: already recording, room or permission, then connection
        // readiness.
        if (isRecording) {
            coreAV.logger?.warn(logLevel = CoreLogger.PUBLISHER, msg = "You are already recording!")
            return
        }

        if (!canRecord) {
            listener.onError(recordingId, isRecording, RecordingException("The recording can't be started, check that you have recording permissions and that the room is ROUTED!"))
            return
        }

        if (!canStartRecorder) {
            listener.onError(recordingId, isRecording, RecordingException("The recording can't be started, you are not yet fully connected!"))
            return
        }

        // The listener is held weakly; if it has been collected, the result is simply not
        // delivered.
        val weakL = WeakReference(listener)
        // Set before the request, so a second call while this one is pending is rejected as
        // already recording.
        this.isRecording = true
        licodeChannel?.startRecording(stream!!,
                onSuccess = {
                    recordingId = it
                    weakL.get()?.onSuccess(recordingId!!, isRecording)
                },
                onError = {
                    isRecording = false
                    weakL.get()?.onError(recordingId, isRecording, RecordingException(it))
                })
    }

    override fun stopRecording(listener: RecordingListener) {

        // Requires an active recording with a known id.
        if (!isRecording) {
            listener.onError(recordingId, isRecording, RecordingException("You are not recording!"))
            return
        }

        if (recordingId == null) {
            listener.onError(recordingId, isRecording, RecordingException("Invalid recording identifier!"))
            return
        }

        val weakL = WeakReference(listener)
        // On success the listener sees isRecording false and the id before it is cleared. On error
        // it sees isRecording still true, and then both are reset anyway.
        licodeChannel?.stopRecording(id = recordingId!!,
                onSuccess = {
                    isRecording = false
                    weakL.get()?.onSuccess(recordingId!!, isRecording)
                    recordingId = null
                },
                onError = {
                    weakL.get()?.onError(recordingId, isRecording, RecordingException(it))
                    isRecording = false
                    recordingId = null
                })
    }

    /**
     * Handle handshake messages for publishers (this is called in the licode channel)
     * @param message [LicodeHandshakeMessage]
     * @ignore
     */
    internal fun handleLicodeMessage(message: LicodeHandshakeMessage): Boolean {
        // Returns false for terminal states or other streams. It returns true even when no agent
        // matches the peer socket.
        if (state == PublisherState.DISPOSED || state == PublisherState.FAILED || message.streamId != stream?.streamId)
            return false

        coreAV.logger?.debug(logLevel = CoreLogger.PUBLISHER, msg = "Publisher received a licode message ${message.msg}")
        // Only the first agent for that socket receives the message.
        peerConnectionAgents?.firstOrNull { it.peerSocket == message.peerSocket }?.onHandshakeMessage(message)
        return true
    }

    /**
     * @ignore
     */
    internal var peerConnectionListener: StreamEventListener = EmptyStreamListener()

    /**
     * @ignore
     */
    internal var handshakeListener: HandshakeSender = object : HandshakeSender {
        override fun sendMessage(message: LicodeHandshakeMessage) {
            // Outgoing agent handshakes go through the channel and are dropped once clearPublisher
            // has nulled it.
            licodeChannel?.sendHandshakeMessage(message)
        }

        override fun sendError(error: String) {
            // Agent errors fail the publisher only in ROUTED rooms; in other rooms they are
            // ignored.
            if (roomInfo?.roomType == RoomType.ROUTED)
                fail(error)
        }
    }

    /**
     * @ignore
     */
    private fun attachCapturer(capturer: Capturer) {
        // Copies the capturer's media stream into the publisher stream, then applies any mute
        // option to it.
        stream?.also { s -> s.mediaStream = capturer.stream?.mediaStream }
        options.muteStream?.invoke(stream)
    }

    override fun onCapturerStarted(capturer: Capturer, stream: Stream) {
        if (this.capturer?.id != capturer.id) return
        displayView?.get()?.let { streamListener?.onReadyToPlay(it, stream) }
        // Auto-publishes only when an earlier publish stored roomInfo and the publisher is still
        // UN_PUBLISHED.
        if (state != PublisherState.UN_PUBLISHED || roomInfo == null) return

        attachCapturer(capturer)
        publish(info = roomInfo!!)
    }

    override fun onCapturerPaused(capturer: Capturer) {
        if (this.capturer?.id != capturer.id) return

        // null leaves the corresponding mute state untouched
        var (mA, mV) = arrayOf<Boolean?>(false, false)

        // CapturerAudioVideo is checked first and mutes only its paused tracks; a single-track
        // capturer mutes its own track. If the capturer matches none of the three types, false,
        // false is passed, which unmutes any muted track.
        when (capturer) {
            is CapturerAudioVideo -> {
                mA = if (capturer.isAudioPaused()) true else null
                mV = if (capturer.isVideoPaused()) true else null
            }
            is CapturerAudio -> {
                mA = true
                mV = null
            }
            is CapturerVideo -> {
                mA = null
                mV = true
            }
        }
        applyMuteState(mA, mV)
    }

    override fun onCapturerResumed(capturer: Capturer) {
        if (this.capturer?.id != capturer.id) return

        // null leaves the corresponding mute state untouched
        var (mA, mV) = arrayOf<Boolean?>(null, null)

        when (capturer) {
            is CapturerAudioVideo -> {
                // A track is unmuted only if it is not paused and is enabled. For example, a
                // disabled video track keeps its mute state.
                mA = if (!capturer.isAudioPaused() && capturer.isAudioEnabled()) false else null
                mV = if (!capturer.isVideoPaused() && capturer.isVideoEnabled()) false else null
            }
            is CapturerAudio -> {
                mA = if (capturer.isAudioEnabled()) false else null
            }
            is CapturerVideo -> {
                mV = if (capturer.isVideoEnabled()) false else null
            }
        }
        applyMuteState(mA, mV)
    }

    override fun onCapturerError(capturer: Capturer, error: CapturerException) {
        if (this.capturer?.id != capturer.id) return

        // Errors before publishing are ignored. After that, any error fails and clears the
        // publisher.
        if (state != PublisherState.UN_PUBLISHED)
            fail(error.message ?: "Capturer error")
    }
    //endregion

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only the same runtime class can be equal. Equality then rests on the random id, so two
        // distinct instances differ in practice.
        if (other?.javaClass != javaClass) return false
        other as Publisher
        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int {
        // Consistent with equals, since both use only id.
        return id.hashCode()
    }

    override fun toString(): String {
        // Includes the observers, the channel and the agents, so it can be long while publishing.
        return "Publisher(id=$id, user=$user, stream=$stream, state=$state, observers=$observable, options=$options, roomInfo=$roomInfo, licodeChannel=$licodeChannel, peerConnectionAgents=$peerConnectionAgents, capturer=$capturer, displayView=$displayView, bandwidthThrottlingStrategy=$bandwidthThrottlingStrategy)"
    }
}
