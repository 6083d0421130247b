/*
 * Handles a server acknowledgement that has no callbacks of its own, so it only logs the reply and
 * parses its payload. A first argument of "success" parses the second argument, and a first
 * argument of true parses that value itself. Any other reply is treated as an error carrying
 * args[1] as its message. Timeouts, errors and parse failures reach only logEventError, together
 * with the request data.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.socket.SocketHelper
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck

internal class ResultAckWithTimeOut(private val coreAV: PrivatorCoreAV, private val eventName: String, private val data: Any?, responseTimeOut: Long) : AckWithTimeOut(responseTimeOut) {

    override fun call(vararg args: Any) {
        try {
            if (args.firstOrNull() is NoAck) throw Exception("Server response timed out!!")
            // An empty or single-null reply is logged and treated as finished.
            if (args.isEmpty() || (args.count() == 1 && args[0] == null)) {
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                return
            }
            if (args[0] == "success") {
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                coreAV.gson.fromJson("${args[1]}", Any::class.java)
            } else if (args[0] == true) {
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                coreAV.gson.fromJson("${args[0]}", Any::class.java)
            } else
                throw Throwable(args[1] as? String)
        } catch (e: Throwable) {
            SocketHelper.logEventError(eventName, e, data, args)
        }
    }
}
