/*
 * Turns a server acknowledgement into a success or error callback, and always runs the callback
 * through channel.runCallback. A timeout, or a null first argument with an error in the second,
 * ends in onError. An empty or single-null reply calls onSuccess with null. Otherwise Gson parses
 * the first argument into a generic value and passes it to onSuccess.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.socket.SocketHelper
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck

internal class CallbackAckWithTimeOut(
    private val coreAV: PrivatorCoreAV,
    private val eventName: String,
    responseTimeOut: Long,
    private val channel: LicodeChannel,
    private val onSuccess: (msg: Any?) -> Unit,
    data: LicodeChannel,
    private val onError: (errorMessage: String) -> Unit
) : AckWithTimeOut(responseTimeOut) {

    override fun call(vararg args: Any?) {
        try {
            if (args.firstOrNull() is NoAck) throw Exception("Server response timed out!!")
            if (args.isEmpty() || (args.count() == 1 && args[0] == null)) {
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                channel.runCallback { onSuccess.invoke(null) }
                return
            }

            // This line is reached only when the reply is more than a lone null, so args[1] exists
            // whenever args[0] is null.
            if (args[0] == null) throw Throwable(args[1] as? String)

            coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
            val msg: Any? = coreAV.gson.fromJson("${args[0]}", Any::class.java)
            channel.runCallback { onSuccess.invoke(msg) }
        } catch (e: Throwable) {
            SocketHelper.logEventError(eventName, e, null, args)
            val errorMessage = e.message ?: "Failed to convert response from server"
            channel.runCallback { onError.invoke(errorMessage) }
        }
    }
}
