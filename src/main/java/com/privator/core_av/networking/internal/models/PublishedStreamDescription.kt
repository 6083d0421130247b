/*
 * Describes a published stream parsed from JSON. The id is resolved from streamId or to, and audio
 * and video presence are worked out from the raw JSON elements.
 */
package com.privator.core_av.networking.internal.models

import com.google.gson.JsonElement

public data class PublishedStreamDescription(
    private var to: String? = null,
    private var streamId: String? = null,
    internal var data: JsonElement? = null,
    internal var audio: JsonElement? = null,
    internal var video: JsonElement? = null,
    public var attributes: HashMap<String, Any>? = null
) {
    public var state: String? = null

    // Prefers a non-blank streamId, then a non-blank "to", then the stored id
    public var id: String? = null
        get() = when {
            !streamId.isNullOrBlank() -> streamId
            !to.isNullOrBlank() -> to
            else -> field
        }
        /**
         * Writing the same value to to, streamId and the field makes the getter return it back.
         */
        internal set(value) {
            to = value
            streamId = value
            field = value
        }

    /**
     * Transient keeps Gson from serializing it. The getter ignores the stored value and is true
     * for a JSON true primitive or any JSON object.
     */
    @Transient
    public var hasAudio: Boolean = false
        get() =
            audio?.let { (it.isJsonPrimitive && it.asBoolean) || it.isJsonObject }
                ?: false
        private set

    @Transient
    public var hasVideo: Boolean = false
        get() =
            video?.let { (it.isJsonPrimitive && it.asBoolean) || it.isJsonObject }
                ?: false
        private set

    public var audioMuted: Boolean = false
    public var videoMuted: Boolean = false
    public var screen: Boolean = false
}
