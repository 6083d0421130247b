/*
 * Names a peer socket and a stream; Gson accepts the stream id under "streamId" or "peerId".
 */
package com.privator.core_av.networking.internal.models

import com.google.gson.annotations.SerializedName

public open class PublishingRequest(public open val peerSocket: String? = null) {

    @SerializedName(value = "streamId", alternate = ["peerId"])
    public open var streamId: String? = null
}
