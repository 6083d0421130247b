/*
 * Picks the concrete handshake class for a signaling message by reading its "type" field, then has
 * the Gson context deserialize the same JSON as that class. The choice is made in one when, so a
 * new message type needs its own branch there.
 */
package com.privator.core_av.utils.gson

import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage
import com.privator.core_av.networking.internal.models.AnswerHandshakeMessage
import com.privator.core_av.networking.internal.models.CandidateHandshakeMessage
import com.privator.core_av.networking.internal.models.ManyToManyHandshakeMessage
import com.privator.core_av.networking.internal.models.OfferHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityHandshakeMessage
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * AbstractSignalingMessageDeserializer reads a signaling message as the class its type names, the
 * mirror of [AbstractSignalingMessageSerializer].
 */
internal class AbstractSignalingMessageDeserializer : JsonDeserializer<AbstractHandshakeMessage> {

    override fun deserialize(json: JsonElement?, type: Type?, context: JsonDeserializationContext?): AbstractHandshakeMessage? {
        // A null element or context gives null, not a message.
        if (json == null || context == null) return null
        // A missing "type" gives null here and falls to the else branch, like any unlisted type,
        // so both are read as ManyToManyHandshakeMessage; asJsonObject throws if the element is
        // not a JSON object.
        return when (json.asJsonObject.get("type")?.asString) {
            "candidate" -> context.deserialize<CandidateHandshakeMessage>(json, CandidateHandshakeMessage::class.java)
            "offer" -> context.deserialize<OfferHandshakeMessage>(json, OfferHandshakeMessage::class.java)
            "updatestream" -> context.deserialize<QualityHandshakeMessage>(json, QualityHandshakeMessage::class.java)
            "answer" -> context.deserialize<AnswerHandshakeMessage>(json, AnswerHandshakeMessage::class.java)
            else -> context.deserialize<ManyToManyHandshakeMessage>(json, ManyToManyHandshakeMessage::class.java)
        }
    }
}
