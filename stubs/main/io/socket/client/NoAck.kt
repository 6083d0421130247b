/*
 * Stand-in for a socket.io-client fork's io.socket.client.NoAck (no registry serves it): the
 * argument an AckWithTimeOut receives when its timeout passes with no reply.
 */
package io.socket.client

class NoAck {
    override fun toString() = "No Ack"
}
