/*
 * Holds room details for Gson: SerializedName maps the JSON keys id, defaultVideoBW and maxVideoBW
 * onto these properties, and each constructor property defaults to null. The type getter reads
 * only the private p2p flag.
 */
package com.privator.core_av.networking.models

import com.privator.core_av.networking.internal.models.IceServer
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.room.RoomType
import com.google.gson.annotations.SerializedName

internal data class RoomProperties(
    @SerializedName("id")
    var roomId: String? = null,
    @SerializedName("defaultVideoBW")
    var defaultVideoBandwidth: Int? = null,
    @SerializedName("maxVideoBW")
    var maxVideoBandwidth: Int? = null,
    var clientId: String? = null,
    var sessionId: String? = null,
    var iceServers: ArrayList<IceServer>? = null,
    var streams: ArrayList<PublishedStreamDescription>? = null) {

    private var p2p: Boolean? = null

    // The room type is derived from the p2p flag: p2p rooms are relayed, all others routed.
    var type: RoomType? = null
        get() = if (p2p == true) RoomType.RELAY else RoomType.ROUTED
        set(value) {
            // Null and ROUTED both store false, so the getter then yields ROUTED and never returns
            // null.
            p2p = (value == RoomType.RELAY)
            field = value
        }
}
