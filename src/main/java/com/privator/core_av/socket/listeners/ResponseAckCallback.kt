/*
 * Acknowledgement handler for an emitted socket event that expires after the given timeout. It
 * logs server replies and sends any error, together with the original payload, to the shared event
 * error log.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.socket.SocketHelper
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck

/**
 * @suppress
 *
 */
internal class ResponseAckCallback(private val av: PrivatorCoreAV, private val eventName:String, private val payload:Any?, timeout: Long) : AckWithTimeOut(timeout) {

    override fun call(vararg args: Any?) {
        try {
            // A NoAck first argument marks an expired wait and is turned into an error so it
            // reaches the log below.
            if (args.firstOrNull() is NoAck)
                throw Exception("Server response timed out!!")

            // No arguments, or a single null argument, counts as an empty successful reply and is
            // only logged.
            if (args.isNullOrEmpty() || args.size == 1 && args[0] == null) {
                av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                return // void response
            }

            when {
                // A "success" string expects the result in the second argument, and a true flag is
                // the result itself. Any other first value makes the second argument, if it is a
                // string, the error message.
                args[0] == "success" -> {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                    av.gson.fromJson("${args[1]}", Any::class.java)
                }
                args[0] == true -> {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                    av.gson.fromJson("${args[0]}", Any::class.java)
                }
                else -> throw Throwable(args[1] as? String)
            }

        } catch (t: Throwable) {
            SocketHelper.logEventError(eventName, t, payload, args)
        }
    }
}
