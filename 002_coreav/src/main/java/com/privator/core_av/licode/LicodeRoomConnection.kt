package com.privator.core_av.licode

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.utils.serialization.JsonSerializer2
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StartRecordStreamRequest
import com.privator.core_av.networking.internal.models.StopRecordStreamRequest
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.networking.internal.models.StreamUpdate
import com.privator.core_av.network.utils.ObservableConnection
import com.privator.core_av.network.utils.StreamUtils
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomToken
import com.privator.core_av.room.RoomUser
import org.json.JSONObject
import java.util.HashMap

/**
 * Signaling connection for one room token; it connects as soon as it is constructed, so listeners
 * added later can miss the first events.
 */
class LicodeRoomConnection(private val token: RoomToken) : ObservableConnection<LicodeListener, LicodeListenerAdapter>(), Publisher {

    override var observers: LicodeListenerAdapter = ConnectionObservers()
    override val maxRetries = 15
    override val socketPath: String? = token.socketPath
    override val defaultValue = ""
    /**
     * Throws at construction if the token has no url; socketPath may be null.
     */
    override val url: String = token.url!!

    private var roomProperties: RoomProperties? = null

    /**
     * This stores the properties and indexes the streams by id. If two entries share an id, the
     * later one replaces the earlier. If m.streams is null, observers get an empty map.
     */
    private fun handleRoomProperties(m: RoomProperties) {
        val streams = HashMap<String, Stream>()
        this.roomProperties = m
        m.streams?.forEach {
            val stream = StreamUtils.toStream(it)
            streams.put(stream.streamId, stream)
        }
        observers.onRoomProperties(m, streams)
    }

    init {
        // The connection starts here, during construction. Properties declared after this block
        // (roomProperties) are still uninitialized when connect() runs, so connect() must not rely
        // on them.
        connect()
    }

    override fun connect() {
        super.connect()
        socket?.apply {
            on("reconnect", ReconnectListener("reconnect", null, this, this@LicodeRoomConnection))
            on("connection_failed", ConnectionFailedListener("connection_failed", this@LicodeRoomConnection::notifyError, this@LicodeRoomConnection))
            // A second handler is registered for "connection_failed", so both listeners run for
            // each failure event.
            on("connection_failed", ConnectionFailedHandler("connection_failed", this@LicodeRoomConnection::notifyError, this@LicodeRoomConnection))
            on("onAddStream", AddStreamListener("onAddStream", this@LicodeRoomConnection::notifyError, this@LicodeRoomConnection))
            on("onRemoveStream", RemoveStreamListener("onRemoveStream", this@LicodeRoomConnection::notifyError, this@LicodeRoomConnection))
            on("publish_me", PublishMeListener("publish_me", this@LicodeRoomConnection::notifyError, this@LicodeRoomConnection))
            on("unpublish_me", UnpublishMeListener("unpublish_me", this@LicodeRoomConnection::notifyError, this@LicodeRoomConnection))
            on("signaling_message_erizo", ErizoSignalingListener("signaling_message_erizo", this@LicodeRoomConnection::notifyError, this@LicodeRoomConnection))
            on("signaling_message_peer", PeerSignalingListener("signaling_message_peer", this@LicodeRoomConnection::notifyError, this@LicodeRoomConnection))
            on("onUpdateStreamConfig", UpdateStreamConfigListener("onUpdateStreamConfig", this@LicodeRoomConnection::notifyError, this@LicodeRoomConnection))
        }
    }

    override fun reconnect() {
        super.reconnect()
        disconnect()
    }

    // Sends the room token to the signaling server.
    override fun disconnect() {
        socket?.let { socket ->
            val event = "token"
            val value: RoomToken? = token
            if (value == null) {
                notifyError("Object to Emit was null")
            } else {
                // The shared PrivatorCoreAV instance must already exist; otherwise the !! throws
                // before anything is emitted.
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                val payload: Any = JsonSerializer2.serialize(av.gson, value)
                av.networkLogger?.onMessageSent("com.privator.core_av", event)
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                socket.emit(event, payload, EmitAck(av, event, payload, 60000L, this, this))
            }
        }
    }

    override fun handleHandshake(message: LicodeHandshakeMessage?) {
        socket?.let { socket ->
            val event = "signaling_message"
            // Unlike the other senders, a null message throws here instead of reporting through
            // notifyError, but only when a socket exists.
            if (message == null) throw Throwable("Object to Emit was null")
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload: Any = JsonSerializer2.serialize(av.gson, message)
            av.networkLogger?.onMessageSent("com.privator.core_av", event)
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            // This is sent without a timed ack, so a handshake the server never answers produces
            // no error callback.
            socket.emit(event, payload, JSONObject())
        }
    }

    /**
     * The name says update, but this sends "startRecorder" for the stream's id. onSuccess and
     * onError run only through StartRecordAck, which has a 60-second timeout.
     */
    override fun updateStream(stream: Stream, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        socket?.let { socket ->
            val event = "startRecorder"
            val request = StartRecordStreamRequest(stream.streamId)
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload: Any = JsonSerializer2.serialize(av.gson, request)
            av.networkLogger?.onMessageSent("com.privator.core_av", event)
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            socket.emit(event, payload, StartRecordAck(av, event, payload, 60000L, this, onSuccess, this, onError))
        }
    }

    /**
     * s is the id of the recording to stop, sent as "stopRecorder".
     */
    override fun sendEvent(s: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        socket?.let { socket ->
            val event = "stopRecorder"
            val request = StopRecordStreamRequest(s)
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload: Any = JsonSerializer2.serialize(av.gson, request)
            av.networkLogger?.onMessageSent("com.privator.core_av", event)
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            socket.emit(event, payload, StopRecordAck(av, event, payload, 60000L, this, onSuccess, this, onError))
        }
    }

    override fun publish(user: RoomUser, stream: Stream, info: RoomInfo, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        // The description is built even when there is no socket. In that case nothing is emitted
        // and neither callback runs.
        val description = StreamUtils.buildDescription(user, stream, info)
        socket?.let { socket ->
            val event = "publish"
            if (description == null) {
                val error = "Object to Emit was null"
                // Both the observers and the caller get the same error on the main thread.
                runOnMainThread {
                    notifyError(error)
                    onError(error)
                }
            } else {
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                val payload: Any = JsonSerializer2.serialize(av.gson, description)
                av.networkLogger?.onMessageSent("com.privator.core_av", event)
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                // The empty JSONObject is sent as a second argument, ahead of the ack.
                socket.emit(event, payload, JSONObject(), PublishAck(av, event, 60000L, this, onSuccess, this, onError))
            }
        }
    }

    override fun subscribe(stream: Stream, onSuccess: (Any) -> Unit, onError: (String) -> Unit) {
        socket?.let { socket ->
            val event = "subscribe"
            val description = StreamUtils.toDescription(stream)
            if (description == null) {
                val error = "Object to Emit was null"
                runOnMainThread {
                    notifyError(error)
                    onError(error)
                }
            } else {
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                val payload: Any = JsonSerializer2.serialize(av.gson, description)
                av.networkLogger?.onMessageSent("com.privator.core_av", event)
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                socket.emit(event, payload, JSONObject(), SubscribeAck(av, event, 60000L, this, onSuccess, this, onError))
            }
        }
    }

    override fun unpublish(stream: Stream) {
        socket?.let { socket ->
            val event = "unpublish"
            // A stream without an id is skipped silently, and no error is reported.
            stream.streamId?.let { streamId ->
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                val payload: Any = streamId
                av.networkLogger?.onMessageSent("com.privator.core_av", event)
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                // No callbacks are attached here, so the caller never learns whether the unpublish
                // succeeded.
                socket.emit(event, payload, UnpublishAck(av, event, payload, 60000L))
            }
        }
    }

    override fun unsubscribe(stream: Stream) {
        socket?.let { socket ->
            val event = "unsubscribe"
            stream.streamId?.let { streamId ->
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                val payload: Any = streamId
                av.networkLogger?.onMessageSent("com.privator.core_av", event)
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                socket.emit(event, payload, UnsubscribeAck(av, event, payload, 60000L))
            }
        }
    }

    /**
     * The name says stop, but this sends the stream's current audio, video and screenshare flags
     * as "streamUpdateConfig", with no ack.
     */
    override fun stopStream(stream: Stream) {
        val request = StreamUpdate(stream.streamId, StreamConfig(stream.isAudioMuted, stream.isVideoMuted, stream.isScreenshare))
        socket?.let { socket ->
            val event = "streamUpdateConfig"
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload: Any = JsonSerializer2.serialize(av.gson, request)
            av.networkLogger?.onMessageSent("com.privator.core_av", event)
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            socket.emit(event, payload, JSONObject())
        }
    }

    fun notifyError(s: String) {
        observers.onError(s)
    }

    override fun addObserver(c: LicodeListener) {
        observers.addObserver(c)
    }

    override fun removeObserver(c: LicodeListener) {
        observers.removeObserver(c)
    }

    fun getToken(): RoomToken {
        return token
    }
}
