/*
 * Stand-in for a socket.io-client fork's io.socket.client.AckWithTimeOut (no registry serves it):
 * an Ack that is called with a NoAck when no reply came within the timeout. The fork's socket
 * stops the timer when the reply arrives; socket.io-client 1.0.2 can't, so the emit sites hand
 * socket.io [ack], which lets only the first of reply and timeout through.
 */
package io.socket.client

import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.schedule

abstract class AckWithTimeOut(timeout: Long) : Ack {
    private val answered = AtomicBoolean()

    init {
        timer.schedule(timeout) { if (answered.compareAndSet(false, true)) call(NoAck()) }
    }

    /**
     * The ack to hand to socket.io: the reply reaches [call] unless the timeout came first.
     */
    fun ack() = Ack { args -> if (answered.compareAndSet(false, true)) call(*args) }

    private companion object {
        val timer = Timer("AckWithTimeOut", true)
    }
}
