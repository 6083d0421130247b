/*
 * Wraps Socket.IO emits so that each event is logged through the core's network logger and its
 * reply reaches typed success or error callbacks. Every emit helper rejects null data. It passes a
 * String payload as-is and any other value through toJsonObject with the core's Gson,
 * logs the event name and then the payload, and registers a 60000 ms AckWithTimeOut whose callback
 * sorts the ack arguments. The helpers differ only in which ack shapes count as success and where
 * the result is read from. Every failure, including a NoAck timeout and Gson parse errors, goes
 * through logEventError before onError. canReify decides whether an empty ack may be delivered as
 * null.
 */
package com.privator.core_av.socket

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.BuildConfig
import com.privator.core_av.logging.toJsonObject
import com.google.gson.reflect.TypeToken
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck
import io.socket.client.Socket
import org.json.JSONObject

/**
 * Success needs exactly one non-null ack argument, parsed with a TypeToken so a generic T such as
 * List<X> keeps its type arguments; two or more arguments fall through to the error branch.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T> emitWithResultAck(
    socket: Socket,
    event: String,
    data: Any?,
    crossinline onResponse: (T) -> Unit,
    crossinline onError: (String) -> Unit
) {
    // Null data is reported through onError and nothing is emitted or logged.
    data ?: return onError("Object to Emit was null")

    // PrivatorCoreAV.instance must be set before any emit, otherwise the !! throws on the caller's
    // thread rather than reaching onError.
    val core = (PrivatorCoreAV.instance!! as PrivatorCoreAV)
    val sent = data as? String ?: toJsonObject(core.gson, data)

    // 1 request 1 response (if response)
    core.networkLogger?.onMessageSent(BuildConfig.LIBRARY_PACKAGE_NAME, event)
    core.networkLogger?.onMessageSent(BuildConfig.LIBRARY_PACKAGE_NAME, sent.toString())

    // A timed-out ack is recognised below by a NoAck first argument.
    socket.emit(event, sent, object : AckWithTimeOut(60000) {
        override fun call(vararg args: Any?) {
            try {

                if (args.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                } else if (args.isEmpty() ||
                    (args.size == 1 && args[0] == null)
                ) {

                    // An empty ack succeeds only for a nullable T: with T = String? onResponse
                    // gets null, with T = String the call fails with "response is null!!".
                    if (canReify<T>()) {

                        core.networkLogger?.onMessageReceived(BuildConfig.LIBRARY_PACKAGE_NAME, core.gson.toJson(args))
                        return onResponse(null as T)
                    }

                    throw Throwable("response is null!!")
                } else if (args.size == 1 && args[0] != null) {

                    core.networkLogger?.onMessageReceived(BuildConfig.LIBRARY_PACKAGE_NAME, core.gson.toJson(args))
                    return onResponse(core.gson.fromJson(args[0].toString(), object : TypeToken<T>() {}.type))
                }

                // Reached with two or more arguments; args[1] becomes the error message, and if it
                // is not a String the message is null and onError gets the default text.
                throw Throwable(args[1] as? String)
            } catch (err: Throwable) {
                logEventError(event, err, sent, *args)
                onError(err.message ?: "Failed to convert response from server")
            }

        }
    }.ack())
}

/**
 * Sends an extra empty JSONObject after the payload and accepts any ack whose first argument is
 * non-null, however many follow, parsing it with T::class.java, so T's generic arguments are
 * erased.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T> emitWithAck(
    socket: Socket,
    event: String,
    data: Any?,
    crossinline onResponse: (T) -> Unit,
    crossinline onError: (String) -> Unit
) {
    data ?: return onError("Object to Emit was null")

    val core = (PrivatorCoreAV.instance!! as PrivatorCoreAV)
    val sent = data as? String ?: toJsonObject(core.gson, data)

    // 1 request 1 response/not (if response)
    core.networkLogger?.onMessageSent(BuildConfig.LIBRARY_PACKAGE_NAME, event)
    core.networkLogger?.onMessageSent(BuildConfig.LIBRARY_PACKAGE_NAME, sent.toString())

    socket.emit(event, sent, JSONObject(), object : AckWithTimeOut(60000) {
        override fun call(vararg args: Any?) {
            try {
                if (args.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                } else if (args.isEmpty() ||
                    (args.size == 1 && args[0] == null)
                ) {

                    if (canReify<T>()) {
                        core.networkLogger?.onMessageReceived(BuildConfig.LIBRARY_PACKAGE_NAME, core.gson.toJson(args))
                        return onResponse(null as T)
                    }

                    throw Throwable("response is null!!")
                } else if (args[0] != null) {

                    core.networkLogger?.onMessageReceived(BuildConfig.LIBRARY_PACKAGE_NAME, core.gson.toJson(args))
                    return onResponse(core.gson.fromJson(args[0].toString(), T::class.java))
                }

                throw Throwable(args[1] as? String)
            } catch (err: Throwable) {
                logEventError(event, err, null, *args)
                onError(err.message ?: "Failed to convert response from server")
            }

        }
    }.ack())
}

/**
 * Accepts ["success", result], parsing args[1], or a first argument of true; anything else fails
 * with args[1] as the message, e.g. ["error", "denied"] reports "denied".
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T> emitWithSuccessAck(
    socket: Socket,
    event: String,
    data: Any?,
    crossinline onResponse: (T) -> Unit,
    crossinline onError: (String) -> Unit
) {
    data ?: return onError("Object to Emit was null")

    val core = (PrivatorCoreAV.instance!! as PrivatorCoreAV)
    val sent = data as? String ?: toJsonObject(core.gson, data)

    core.networkLogger?.onMessageSent(BuildConfig.LIBRARY_PACKAGE_NAME, event)
    core.networkLogger?.onMessageSent(BuildConfig.LIBRARY_PACKAGE_NAME, sent.toString())

    socket.emit(event, sent, object : AckWithTimeOut(60000) {
        override fun call(vararg args: Any?) {
            try {
                if (args.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                } else if (args.isEmpty() ||
                    (args.size == 1 && args[0] == null)
                ) {

                    if (canReify<T>()) {
                        core.networkLogger?.onMessageReceived(BuildConfig.LIBRARY_PACKAGE_NAME, core.gson.toJson(args))
                        return onResponse(null as T)
                    }

                    throw Throwable("response is null!!")
                } else if (args[0] == "success") {

                    core.networkLogger?.onMessageReceived(BuildConfig.LIBRARY_PACKAGE_NAME, core.gson.toJson(args))
                    return onResponse(core.gson.fromJson(args[1].toString(), T::class.java))
                } else if (args[0] == true) {

                    core.networkLogger?.onMessageReceived(BuildConfig.LIBRARY_PACKAGE_NAME, core.gson.toJson(args))
                    // Parses the first argument itself, so T must be something Gson can read from
                    // the text "true", such as Boolean.
                    return onResponse(core.gson.fromJson(args[0].toString(), T::class.java))
                }

                throw Throwable(args[1] as? String)
            } catch (err: Throwable) {
                logEventError(event, err, sent, *args)
                onError(err.message ?: "Failed to convert response from server")
            }

        }
    }.ack())
}

/**
 * Inverted flag: false in the first slot means success and args[1] is parsed with a TypeToken,
 * while true or any other first value fails with args[1] as the message.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T> emitWithBooleanAck(
    socket: Socket,
    event: String,
    data: Any?,
    crossinline onResponse: (T) -> Unit,
    crossinline onError: (String) -> Unit
) {
    data ?: return onError("Object to Emit was null")

    val core = (PrivatorCoreAV.instance!! as PrivatorCoreAV)
    val sent = data as? String ?: toJsonObject(core.gson, data)

    // 1 request 1 response (if response)
    core.networkLogger?.onMessageSent(BuildConfig.LIBRARY_PACKAGE_NAME, event)
    core.networkLogger?.onMessageSent(BuildConfig.LIBRARY_PACKAGE_NAME, sent.toString())

    socket.emit(event, sent, object : AckWithTimeOut(60000) {
        override fun call(vararg args: Any?) {
            try {
                when {
                    args.firstOrNull() is NoAck -> {
                        throw Exception("Server response timed out!!")
                    }

                    args.isEmpty() || (args.size == 1 && args[0] == null) -> {

                        if (canReify<T>()) {
                            core.networkLogger?.onMessageReceived(BuildConfig.LIBRARY_PACKAGE_NAME, core.gson.toJson(args))
                            return onResponse(null as T)
                        }

                        throw Throwable("response is null!!")
                    }

                    // The first element of the array tells the outcome: [false/true, response (result or error)]
                    args[0] == false -> {

                        core.networkLogger?.onMessageReceived(BuildConfig.LIBRARY_PACKAGE_NAME, core.gson.toJson(args))
                        return onResponse(core.gson.fromJson(args[1].toString(), object : TypeToken<T>() {}.type))
                    }

                    else -> {
                        throw Throwable(args[1] as? String)
                    }
                }
            } catch (err: Throwable) {
                logEventError(event, err, sent, *args)
                onError(err.message ?: "Failed to convert response from server")
            }
        }
    }.ack())
}

/**
 * Subscribes to every later occurrence of event and hands decoding to ResponseListener; the
 * lambdas are noinline because they are stored in that listener object, and onError may be
 * omitted.
 */
internal inline fun <reified T> onEvent(
    socket: Socket,
    event: String,
    noinline onUpdate: (T) -> Unit,
    noinline onError: ((String) -> Unit)? = null
) {
    socket.on(event, ResponseListener(event, onUpdate, onError))
}

// True when T accepts null, i.e. a missing response can be delivered as null
@Suppress("UNCHECKED_CAST")
inline fun <reified T> canReify(): Boolean = try {
    // Because T is reified this is a real runtime cast; a TypeCastException from it is caught and
    // yields false.
    null as T
    true
} catch (error: TypeCastException) {
    false
}


/**
 * Nothing is logged when networkLogger is null. The request is shown as-is when it is a JSONObject
 * and otherwise wrapped under a "request" key (null included). The response is "NoAck" on timeout,
 * or else the Gson JSON of all ack arguments.
 */
fun logEventError(event: String, error: Throwable, data: Any?, vararg args: Any?) {
    val core = (PrivatorCoreAV.instance!! as PrivatorCoreAV)
    core.networkLogger?.onError(
        BuildConfig.LIBRARY_PACKAGE_NAME, """
                Event error failed!!!!:
                event = $event
                error_message = $error
                request = ${data as? JSONObject ?: JSONObject().put("request", data)}
                response = ${if (args.firstOrNull() is NoAck) "NoAck" else core.gson.toJson(args)}
                """
    )
}

/**
 * Fire-and-forget: unlike the ack helpers, null data throws to the caller instead of calling back.
 * An empty JSONObject follows the payload, as in emitWithAck.
 */
fun <T> emit(socket: Socket, event: String, data: Any?) {
    data ?: throw Throwable("Object to Emit was null")

    val core = (PrivatorCoreAV.instance!! as PrivatorCoreAV)
    val sent = data as? String ?: toJsonObject(core.gson, data)

    // 1 request without response
    core.networkLogger?.onMessageSent(BuildConfig.LIBRARY_PACKAGE_NAME, event)
    core.networkLogger?.onMessageSent(BuildConfig.LIBRARY_PACKAGE_NAME, sent.toString())

    socket.emit(event, sent, JSONObject())
}

/**
 * Object form of [logEventError] for the socket listeners and acks, which pass the event arguments
 * as one array.
 */
internal object SocketHelper {
    fun logEventError(event: String, error: Throwable, data: Any?, args: Array<out Any?>) =
        com.privator.core_av.socket.logEventError(event, error, data, *args)
}
