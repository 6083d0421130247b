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
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.socket.SocketHelper
import com.google.gson.reflect.TypeToken
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck
import io.socket.emitter.Emitter
import org.json.JSONObject

internal class LicodeChannel {
    class SocketListenerBase : LicodeChannelListener()

    /**
     * Ack with timeout whose first non-null argument is parsed as a [String]
     * and passed to the onSuccess callback.
     */
    internal class TimedAckHandler(private val core: PrivatorCoreAV,
                                   private val errorLogMessage: String,
                                   timeout: Long,
                                   private val socketListener: LicodeChannel,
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
                    socketListener.post { onSuccess(response) }
                    return
                }
                // Worked case: args = [null, "not authorized"] throws with that text, so onError
                // gets "not authorized". With args = [null, 5] the cast gives null, so onError
                // gets the fallback text.
                throw Throwable(args[1] as? String)
            } catch (err: Throwable) {
                SocketHelper.logEventError(errorLogMessage, err, null, args)
                socketListener.post { onError(err.message ?: "Failed to convert response from server") }
            }
        }
    }

    /**
     * Ack with timeout that expects a single non-null response and
     * calls the onSuccess callback without any argument.
     */
    internal class NoArgResponseAck(private val core: PrivatorCoreAV,
                                    private val errorLogMessage: String,
                                    val handshakeObject: Any,
                                    timeout: Long,
                                    private val socketListener: LicodeChannel,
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
                    socketListener.post { onSuccess() }
                    return
                }
                throw Throwable(args[1] as? String)
            } catch (err: Throwable) {
                // handshakeObject goes into the error log alongside the raw arguments.
                SocketHelper.logEventError(errorLogMessage, err, handshakeObject, args)
                socketListener.post { onError(err.message ?: "Failed to convert response from server") }
            }
        }
    }

    /**
     * Ack with timeout that parses the [RoomProperties] of a successful response
     * and reports any failure to the channel.
     */
    internal class RoomPropertiesAck(private val core: PrivatorCoreAV,
                                     private val errorLogMessage: String,
                                     val handshakeObject: Any,
                                     timeout: Long,
                                     private val socketListener: LicodeChannel,
                                     private val owner: LicodeChannel) : AckWithTimeOut(timeout) {
        /**
         * Success takes two shapes: the string "success" with the properties JSON in the second
         * argument, or a first argument equal to true. Both end in the channel's dispatch.
         */
        override fun call(vararg args: Any?) {
            try {
                if (args.firstOrNull() is NoAck) throw Exception("Server response timed out!!")
                if (args.isEmpty() || args.size == 1 && args[0] == null) throw Throwable("response is null!!")

                when {
                    args[0] == "success" -> {
                        core.networkLogger?.onMessageReceived("com.privator.core_av", core.gson.toJson(args))
                        val roomProperties = core.gson.fromJson(args[1].toString(), RoomProperties::class.java)
                        socketListener.dispatch(roomProperties)
                        return
                    }
                    args[0] == true -> {
                        core.networkLogger?.onMessageReceived("com.privator.core_av", core.gson.toJson(args))
                        val roomProperties = core.gson.fromJson(args[0].toString(), RoomProperties::class.java)
                        socketListener.dispatch(roomProperties)
                        return
                    }
                }
                // Any other first value, such as ["error", "room full"], fails with the second
                // argument as its message.
                throw Throwable(args[1] as? String)
            } catch (err: Throwable) {
                SocketHelper.logEventError(errorLogMessage, err, handshakeObject, args)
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
                                     private val errorLogMessage: String,
                                     val handshakeObject: Any,
                                     timeout: Long,
                                     private val socketListener: LicodeChannel,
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
                    socketListener.post { onSuccess(response) }
                    return
                }
                throw Throwable(args[1] as? String)
            } catch (err: Throwable) {
                SocketHelper.logEventError(errorLogMessage, err, handshakeObject, args)
                socketListener.post { onError(err.message ?: "Failed to convert response from server") }
            }
        }
    }

    /**
     * Listener that parses a [LicodeHandshakeMessage] from the event arguments
     * and forwards it to the channel observers.
     */
    internal class HandshakeListener(private val errorLogMessage: String,
                                     private val onError: ((err: String) -> Unit)?,
                                     private val socketListener: LicodeChannel) : Emitter.Listener {
        /**
         * Unlike the acks, this listener has no timeout and looks up the core itself. If
         * PrivatorCoreAV.instance is null, the !! throws and the catch reports it through onError,
         * which is skipped when it is null.
         */
        override fun call(vararg args: Any?) {
            try {
                val core = PrivatorCoreAV.instance!! as PrivatorCoreAV
                // errorLogMessage is logged first as a label, followed by the serialized
                // arguments.
                core.networkLogger?.onMessageReceived("com.privator.core_av", errorLogMessage)
                core.networkLogger?.onMessageReceived("com.privator.core_av", core.gson.toJson(args))
                if (args.isNotEmpty()) {
                    // A JSONObject first argument is used as its own JSON text. Anything else is
                    // parsed from the Gson serialization of the whole argument array.
                    val msg = if (args[0] is JSONObject) (args[0] as? JSONObject?).toString() else core.gson.toJson(args)
                    val message: LicodeHandshakeMessage = core.gson.fromJson(msg, object : TypeToken<LicodeHandshakeMessage>() {}.type)
                    // The parsed message goes to the channel observers' onHandshake, and the
                    // method returns before the throw below.
                    socketListener.observers.onHandshake(message)
                    return
                }
                throw Throwable("Response - Server unexpectedly nullable arguments received")
            } catch (err: Throwable) {
                SocketHelper.logEventError(errorLogMessage, err, null, args)
                // The error text here is always the fixed fallback, never the caught exception's
                // message.
                onError?.invoke("Failed to convert response from server")
            }
        }
    }


    /**
     * Invokes the onSuccess callback with the given value.
     */
    internal class MessageCallbackLambda(private val value: String, private val socketListener: LicodeChannel, private val onSuccess: (String) -> Unit) : () -> Unit {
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
    internal class StringCallbackLambda(private val value: String, private val socketListener: LicodeChannel, private val onSuccess: (String) -> Unit) : () -> Unit {
        /**
         * Behaves the same as MessageCallbackLambda: invoking it runs onSuccess with the stored
         * value.
         */
        override fun invoke() {
            onSuccess(value)
        }
    }
}
