/*
 * Enumerates the two stream directions, which Gson serializes as the lowercase strings "publish"
 * and "subscribe".
 */
package com.privator.core_av.networking.internal.models

import com.google.gson.annotations.SerializedName

internal enum class StreamType {
	@SerializedName("publish") PUBLISH,
	@SerializedName("subscribe") SUBSCRIBE
}
