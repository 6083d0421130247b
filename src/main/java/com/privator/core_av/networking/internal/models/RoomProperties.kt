package com.privator.core_av.networking.internal.models

import com.privator.core_av.room.RoomType
import com.google.gson.annotations.SerializedName

/**
 * RoomProperties
 *
 * @param roomId Id of the room
 * @param defaultVideoBandwidth Default maximum video bandwidth
 * @param maxVideoBandwidth Maximum allowed video bandwidth
 * @property clientId the value returned from client --> [com.privator.core_av.networking.internal.models.ClientInfo.clientId]
 * @property type the value returned from server --> [com.privator.core_av.room.RoomService.Room.type]
 * @property sessionId the session id associated to the client in the current room
 * @property iceServers Set of ice servers for the current room
 * @property streams the streams provided by the current user..
 *
 * @constructor Create room properties
 */
data class RoomProperties(
		@SerializedName("id")
		var roomId: String? = null,
		@SerializedName("defaultVideoBW")
		var defaultVideoBandwidth: Int? = null,
		@SerializedName("maxVideoBW")
		var maxVideoBandwidth: Int? = null,
		var clientId: String? = null,
		var sessionId: String? = null,
		var iceServers: ArrayList<IceServer>? = null,
        var streams: ArrayList<PublishedStreamDescription>? = null)
{
	/**
	 * Holds the server's p2p flag, so a type that was never set or arrived null still reads as
	 * ROUTED. Only true maps to RELAY.
	 */
	private var p2p: Boolean? = null
	/**
	 * The getter ignores the backing field and derives the value from p2p, so setting null reads
	 * back as ROUTED.
	 */
	var type: RoomType? = null
		get() = if (p2p == true) RoomType.RELAY else RoomType.ROUTED
		set(value) {
			// Any value other than RELAY, including null, stores false.
			p2p = value == RoomType.RELAY
			field = value
		}
}
