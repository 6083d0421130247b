/*
 * The request for the streams of the channel's room, sent after a socket reconnection; its ack
 * (RoomStreamsAckCallback) writes the answer back into this channel.
 */
package com.privator.core_av.socket.listeners

/**
 * A room streams request made on [channel].
 */
internal class RoomStreamsRequest(val channel: LicodeChannel)
