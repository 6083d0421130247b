package com.privator.core_av.room

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.logging.fromJsonString

data class RoomToken constructor(var token: String) {

    internal val url: String?
    internal val host: String
    internal val signature: String
    internal val socketPath: String?
    internal val secure: Boolean
    internal val tokenId: String

    init {
        // Needs PrivatorCoreAV.instance to be set, or the !! throws; the parsed RoomToken supplies
        // every field below.
        val token = (PrivatorCoreAV.instance!! as PrivatorCoreAV).gson.run {
            fromJsonString(this, toJson(token.toByteArray()), RoomToken::class.java)
        }
        signature = token.signature
        tokenId = token.tokenId
        secure = token.secure
        host = token.host
        url = if (token.secure)
            "https://" + host
        else
            "http://" + host

        // A socket path such as "/ws" becomes "/ws/socket.io"; a null or blank one leaves
        // socketPath null.
        socketPath = if (!token.socketPath.isNullOrBlank()) token.socketPath + "/socket.io" else null
    }
}
