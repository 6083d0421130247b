/*
 * Turns socket.io acknowledgements and handshake events into parsed results for a LicodeChannel.
 * Each ack class extends AckWithTimeOut, so its call receives either the server arguments or a
 * NoAck marker when the timeout expires. On success it logs the raw arguments to the core network
 * logger, parses them with the core Gson instance, and hands the outcome to the channel's post,
 * dispatch or reportError. Every failure, parse errors included, is caught as Throwable, logged
 * through SocketHelper and turned into an error message string.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.licode.SignalingChannel
import com.privator.core_av.logging.toJsonObject
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StartRecordStreamRequest
import com.privator.core_av.networking.internal.models.StopRecordStreamRequest
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.networking.internal.models.StreamUpdate
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.network.utils.buildDescription
import com.privator.core_av.network.utils.toDescription
import com.privator.core_av.network.utils.toStream
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomToken
import com.privator.core_av.room.RoomUser
import com.privator.core_av.socket.SocketConnection
import com.privator.core_av.socket.SocketHelper
import com.privator.core_av.socket.toPublishedStreamDescription
import com.google.gson.reflect.TypeToken
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck
import io.socket.emitter.Emitter
import org.json.JSONObject
import java.util.HashMap

/**
 * Signaling connection for one room token; it connects as soon as it is constructed, so listeners
 * added later can miss the first events.
 */
internal class LicodeChannel(private val token: RoomToken) : SocketConnection<LicodeChannelEvents, LicodeChannelListener>(), SignalingChannel {
    class SocketListenerBase : LicodeChannelListener()

    override var observers: LicodeChannelListener = SocketListenerBase()
    override val reconnectionAttempts = 15
    override val path: String? = token.socketPath
    override val query = ""
    /**
     * Throws at construction if the token has no url; socketPath may be null.
     */
    override val url: String = token.url!!

    internal var roomProperties: RoomProperties? = null

    /**
     * This stores the properties and indexes the streams by id. If two entries share an id, the
     * later one replaces the earlier. If properties.streams is null, observers get an empty map.
     */
    private fun handleRoomProperties(properties: RoomProperties) {
        val streams = HashMap<String, Stream>()
        this.roomProperties = properties
        properties.streams?.forEach {
            val stream = toStream(it)
            streams.put(stream.streamId, stream)
        }
        observers.onRoomUpdated(properties, streams)
    }

    init {
        // The connection starts here, during construction. Properties declared after this block
        // (roomProperties) are still uninitialized when connect() runs, so connect() must not rely
        // on them. The listeners are registered once, so a later connect() does not double them.
        registerListeners()
        connect()
    }

    override fun registerListeners() {
        super.registerListeners()
        socket?.apply {
            on("reconnect", ReconnectListener("reconnect", null, this, this@LicodeChannel))
            on("connection_failed", PubSubFailureListener("connection_failed", this@LicodeChannel::notifyError, this@LicodeChannel))
            on("onAddStream", PublishedStreamListener("onAddStream", this@LicodeChannel::notifyError, this@LicodeChannel))
            on("onRemoveStream", UnpublishedStreamListener("onRemoveStream", this@LicodeChannel::notifyError, this@LicodeChannel))
            on("publish_me", PublishingRequestListener("publish_me", this@LicodeChannel::notifyError, this@LicodeChannel))
            on("unpublish_me", UnpublishingRequestListener("unpublish_me", this@LicodeChannel::notifyError, this@LicodeChannel))
            on("signaling_message_erizo", HandshakeMessageListener("signaling_message_erizo", this@LicodeChannel::notifyError, this@LicodeChannel))
            on("signaling_message_peer", HandshakeListener("signaling_message_peer", this@LicodeChannel::notifyError, this@LicodeChannel))
            on("onUpdateStreamConfig", StreamUpdateListener("onUpdateStreamConfig", this@LicodeChannel::notifyError, this@LicodeChannel))
        }
    }

    // Sends the room token to the signaling server; the room calls it to join.
    fun sendToken() {
        socket?.let { socket ->
            val event = "token"
            val value: RoomToken? = token
            if (value == null) {
                notifyError("Object to Emit was null")
            } else {
                // The shared PrivatorCoreAV instance must already exist; otherwise the !! throws
                // before anything is emitted.
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                val payload: Any = toJsonObject(av.gson, value)
                av.networkLogger?.onMessageSent("com.privator.core_av", event)
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                socket.emit(event, payload, RoomPropertiesAck(av, event, payload, 60000L, this, this).ack())
            }
        }
    }

    override fun sendMessage(message: LicodeHandshakeMessage?) {
        socket?.let { socket ->
            val event = "signaling_message"
            // Unlike the other senders, a null message throws here instead of reporting through
            // notifyError, but only when a socket exists.
            if (message == null) throw Throwable("Object to Emit was null")
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload: Any = toJsonObject(av.gson, message)
            av.networkLogger?.onMessageSent("com.privator.core_av", event)
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            // This is sent without a timed ack, so a handshake the server never answers produces
            // no error callback.
            socket.emit(event, payload, JSONObject())
        }
    }

    /**
     * Sends "startRecorder" for the stream's id. onSuccess and onError run only through
     * StringResponseAck, which has a 60-second timeout.
     */
    override fun startRecording(stream: Stream, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        socket?.let { socket ->
            val event = "startRecorder"
            val request = StartRecordStreamRequest(stream.streamId)
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload: Any = toJsonObject(av.gson, request)
            av.networkLogger?.onMessageSent("com.privator.core_av", event)
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            socket.emit(event, payload, StringResponseAck(av, event, payload, 60000L, this, onSuccess, onError).ack())
        }
    }

    /**
     * id is the id of the recording to stop, sent as "stopRecorder".
     */
    override fun stopRecording(id: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        socket?.let { socket ->
            val event = "stopRecorder"
            val request = StopRecordStreamRequest(id)
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload: Any = toJsonObject(av.gson, request)
            av.networkLogger?.onMessageSent("com.privator.core_av", event)
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            socket.emit(event, payload, NoArgResponseAck(av, event, payload, 60000L, this, onSuccess, onError).ack())
        }
    }

    override fun publish(user: RoomUser, stream: Stream, options: RoomInfo, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        // The description is built even when there is no socket. In that case nothing is emitted
        // and neither callback runs.
        val description = buildDescription(user, stream, options)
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
                val payload: Any = toJsonObject(av.gson, description)
                av.networkLogger?.onMessageSent("com.privator.core_av", event)
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                // The empty JSONObject is sent as a second argument, ahead of the ack.
                socket.emit(event, payload, JSONObject(), TimedAckHandler(av, event, 60000L, this, onSuccess, onError).ack())
            }
        }
    }

    override fun subscribe(stream: Stream, muteOption: MuteStreamOption?, onSuccess: (Any?) -> Unit, onError: (String) -> Unit) {
        socket?.let { socket ->
            val event = "subscribe"
            val description = if (muteOption == null) toDescription(stream) else toPublishedStreamDescription(stream, muteOption)
            if (description == null) {
                val error = "Object to Emit was null"
                runOnMainThread {
                    notifyError(error)
                    onError(error)
                }
            } else {
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                val payload: Any = toJsonObject(av.gson, description)
                av.networkLogger?.onMessageSent("com.privator.core_av", event)
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                socket.emit(event, payload, JSONObject(), CallbackAckWithTimeOut(av, event, 60000L, this, onSuccess, this, onError).ack())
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
                socket.emit(event, payload, ResultAckWithTimeOut(av, event, payload, 60000L).ack())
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
                socket.emit(event, payload, ResponseAckCallback(av, event, payload, 60000L).ack())
            }
        }
    }

    /**
     * Sends the stream's current audio, video and screenshare flags as "streamUpdateConfig", with
     * no ack.
     */
    override fun updateStream(stream: Stream) {
        val request = StreamUpdate(stream.streamId, StreamConfig(stream.isAudioMuted, stream.isVideoMuted, stream.isScreenshare))
        socket?.let { socket ->
            val event = "streamUpdateConfig"
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload: Any = toJsonObject(av.gson, request)
            av.networkLogger?.onMessageSent("com.privator.core_av", event)
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            socket.emit(event, payload, JSONObject())
        }
    }

    fun notifyError(message: String) {
        observers.onRoomMessage(message)
    }

    override fun addObserver(observer: LicodeChannelEvents) {
        observers.addObserver(observer)
    }

    override fun removeObserver(observer: LicodeChannelEvents) {
        observers.removeObserver(observer)
    }

    fun getToken(): RoomToken {
        return token
    }

    /** Sends a handshake message; the same as [sendMessage]. */
    fun sendHandshakeMessage(message: LicodeHandshakeMessage?) = sendMessage(message)

    /** Registers [listener] for the channel events; the same as [addObserver]. */
    fun subscribe(listener: LicodeChannelEvents) = addObserver(listener)

    /** The same as [addObserver]. */
    fun addListener(listener: LicodeChannelEvents) = addObserver(listener)

    /** The same as [removeObserver]. */
    fun removeListener(listener: LicodeChannelEvents) = removeObserver(listener)

    /** The socket's current connection state. */
    fun connectionState() = state

    /** Stores the room properties and notifies the observers; used by the token ack. */
    fun dispatch(properties: RoomProperties) = handleRoomProperties(properties)

    /** The same as [dispatch]; used after a reconnection. */
    fun updateRoomProperties(properties: RoomProperties) = handleRoomProperties(properties)

    /** Reports an error to the observers. */
    fun reportError(message: String) = notifyError(message)

    /** The same as [reportError]. */
    fun handleError(message: String) = notifyError(message)

    /** Runs [action] on the main thread. */
    fun post(action: () -> Unit) = runOnMainThread(action)

    /** The same as [post]. */
    fun runCallback(action: () -> Unit) = runOnMainThread(action)

    /**
     * Ack with timeout whose first non-null argument is parsed as a [String]
     * and passed to the onSuccess callback.
     */
    internal class TimedAckHandler(private val core: PrivatorCoreAV,
                                   private val eventName: String,
                                   timeout: Long,
                                   private val channel: LicodeChannel,
                                   private val onSuccess: (message: String) -> Unit,
                                   private val onError: (message: String) -> Unit) : AckWithTimeOut(timeout) {
        /**
         * Checks run in order: timeout first, then an empty or lone-null response, then a non-null
         * first argument as the success value. Any other shape falls through to the error branch.
         */
        override fun call(vararg args: Any?) {
            try {
                if (args.firstOrNull() is NoAck) throw Exception("Server response timed out!!")
                // A lone null fails here, but a null first argument followed by more arguments
                // passes this check and reaches the error throw below.
                if (args.isEmpty() || args.size == 1 && args[0] == null) throw Throwable("response is null!!")

                var response = ""
                if (args[0] != null) {

                    core.networkLogger?.onMessageReceived("com.privator.core_av", core.gson.toJson(args))
                    // Gson reads the first argument's string form as a JSON string, and the
                    // callback is handed to the channel's post instead of being invoked here.
                    response = core.gson.fromJson(args[0].toString(), String::class.java)
                    channel.post { onSuccess(response) }
                    return
                }
                // For example, args = [null, "not authorized"] throws with that text, so onError
                // gets "not authorized". With args = [null, 5] the cast gives null, so onError
                // gets the fallback text.
                throw Throwable(args[1] as? String)
            } catch (err: Throwable) {
                SocketHelper.logEventError(eventName, err, null, args)
                channel.post { onError(err.message ?: "Failed to convert response from server") }
            }
        }
    }

    /**
     * Ack with timeout that expects a single non-null response and
     * calls the onSuccess callback without any argument.
     */
    internal class NoArgResponseAck(private val core: PrivatorCoreAV,
                                    private val eventName: String,
                                    val payload: Any,
                                    timeout: Long,
                                    private val channel: LicodeChannel,
                                    private val onSuccess: () -> Unit,
                                    private val onError: (message: String) -> Unit) : AckWithTimeOut(timeout) {
        /**
         * Unlike TimedAckHandler, success needs exactly one argument. A pair such as ["ok",
         * "extra"] skips the success branch and fails with "extra" as the message.
         */
        override fun call(vararg args: Any?) {
            try {
                if (args.firstOrNull() is NoAck) throw Exception("Server response timed out!!")
                if (args.isEmpty() || args.size == 1 && args[0] == null) throw Throwable("response is null!!")

                var response = ""
                if (args.size == 1 && args[0] != null) {

                    core.networkLogger?.onMessageReceived("com.privator.core_av", core.gson.toJson(args))
                    response = core.gson.fromJson(args[0].toString(), object : TypeToken<String?>() {}.type)
                    channel.post { onSuccess() }
                    return
                }
                throw Throwable(args[1] as? String)
            } catch (err: Throwable) {
                // payload goes into the error log alongside the raw arguments.
                SocketHelper.logEventError(eventName, err, payload, args)
                channel.post { onError(err.message ?: "Failed to convert response from server") }
            }
        }
    }

    /**
     * Ack with timeout that parses the [RoomProperties] of a successful response
     * and reports any failure to the channel.
     */
    internal class RoomPropertiesAck(private val core: PrivatorCoreAV,
                                     private val eventName: String,
                                     val payload: Any,
                                     timeout: Long,
                                     private val channel: LicodeChannel,
                                     private val owner: LicodeChannel) : AckWithTimeOut(timeout) {
        /**
         * Success takes two shapes: a first argument of the string "success" or of true, each with
         * the properties JSON in the second argument. Both end in the channel's dispatch.
         */
        override fun call(vararg args: Any?) {
            try {
                if (args.firstOrNull() is NoAck) throw Exception("Server response timed out!!")
                if (args.isEmpty() || args.size == 1 && args[0] == null) throw Throwable("response is null!!")

                when {
                    args[0] == "success" -> {
                        core.networkLogger?.onMessageReceived("com.privator.core_av", core.gson.toJson(args))
                        val roomProperties = core.gson.fromJson(args[1].toString(), RoomProperties::class.java)
                        channel.dispatch(roomProperties)
                        return
                    }
                    args[0] == true -> {
                        core.networkLogger?.onMessageReceived("com.privator.core_av", core.gson.toJson(args))
                        val roomProperties = core.gson.fromJson(args[1].toString(), RoomProperties::class.java)
                        channel.dispatch(roomProperties)
                        return
                    }
                }
                // Any other first value, such as ["error", "room full"], fails with the second
                // argument as its message.
                throw Throwable(args[1] as? String)
            } catch (err: Throwable) {
                SocketHelper.logEventError(eventName, err, payload, args)
                // Errors go to the owner's reportError, because this ack has no onSuccess or
                // onError callbacks of its own.
                owner.reportError(err.message ?: "Failed to convert response from server")
            }
        }
    }

    /**
     * Ack with timeout that parses a single [String] response
     * and passes it to the onSuccess callback.
     */
    internal class StringResponseAck(private val core: PrivatorCoreAV,
                                     private val eventName: String,
                                     val payload: Any,
                                     timeout: Long,
                                     private val channel: LicodeChannel,
                                     private val onSuccess: (message: String) -> Unit,
                                     private val onError: (message: String) -> Unit) : AckWithTimeOut(timeout) {
        /**
         * Same exactly-one-argument rule as NoArgResponseAck, but the parsed string is passed on
         * to onSuccess.
         */
        override fun call(vararg args: Any?) {
            try {
                if (args.firstOrNull() is NoAck) throw Exception("Server response timed out!!")
                if (args.isEmpty() || args.size == 1 && args[0] == null) throw Throwable("response is null!!")

                var response = ""
                if (args.size == 1 && args[0] != null) {

                    core.networkLogger?.onMessageReceived("com.privator.core_av", core.gson.toJson(args))
                    response = core.gson.fromJson(args[0].toString(), object : TypeToken<String?>() {}.type)
                    channel.post { onSuccess(response) }
                    return
                }
                throw Throwable(args[1] as? String)
            } catch (err: Throwable) {
                SocketHelper.logEventError(eventName, err, payload, args)
                channel.post { onError(err.message ?: "Failed to convert response from server") }
            }
        }
    }

    /**
     * Listener that parses a [LicodeHandshakeMessage] from the event arguments
     * and forwards it to the channel observers.
     */
    internal class HandshakeListener(private val eventName: String,
                                     private val onError: ((err: String) -> Unit)?,
                                     private val channel: LicodeChannel) : Emitter.Listener {
        /**
         * Unlike the acks, this listener has no timeout and looks up the core itself. If
         * PrivatorCoreAV.instance is null, the !! throws and the catch reports it through onError,
         * which is skipped when it is null.
         */
        override fun call(vararg args: Any?) {
            try {
                val core = PrivatorCoreAV.instance!! as PrivatorCoreAV
                // eventName is logged first as a label, followed by the serialized
                // arguments.
                core.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                core.networkLogger?.onMessageReceived("com.privator.core_av", core.gson.toJson(args))
                if (args.isNotEmpty()) {
                    // The first argument is parsed from its own JSON text, whether a JSONObject or
                    // a JSON string.
                    val msg = args[0].toString()
                    val message: LicodeHandshakeMessage = core.gson.fromJson(msg, object : TypeToken<LicodeHandshakeMessage>() {}.type)
                    // The parsed message goes to the channel observers' onHandshake, and the
                    // method returns before the throw below.
                    channel.observers.onHandshake(message)
                    return
                }
                throw Throwable("Response - Server unexpectedly nullable arguments received")
            } catch (err: Throwable) {
                SocketHelper.logEventError(eventName, err, null, args)
                // The error text here is always the fixed fallback, never the caught exception's
                // message.
                onError?.invoke("Failed to convert response from server")
            }
        }
    }


    /**
     * Invokes the onSuccess callback with the given value.
     */
    internal class MessageCallbackLambda(private val value: String, private val channel: LicodeChannel, private val onSuccess: (String) -> Unit) : () -> Unit {
        /**
         * Wraps a value and a callback as a no-argument function, so the pair can be passed around
         * and run later.
         */
        override fun invoke() {
            onSuccess(value)
        }
    }

    /**
     * Invokes the onSuccess callback with the given value.
     */
    internal class StringCallbackLambda(private val value: String, private val channel: LicodeChannel, private val onSuccess: (String) -> Unit) : () -> Unit {
        /**
         * Behaves the same as MessageCallbackLambda: invoking it runs onSuccess with the stored
         * value.
         */
        override fun invoke() {
            onSuccess(value)
        }
    }
}
