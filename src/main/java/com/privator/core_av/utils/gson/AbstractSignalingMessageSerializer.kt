package com.privator.core_av.utils.gson

import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage
import com.privator.core_av.networking.internal.models.AnswerHandshakeMessage
import com.privator.core_av.networking.internal.models.CandidateHandshakeMessage
import com.privator.core_av.networking.internal.models.ManyToManyHandshakeMessage
import com.privator.core_av.networking.internal.models.OfferHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityHandshakeMessage
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * AbstractSignalingMessageSerializer use this class to serialize the signaling messages
 */
internal class AbstractSignalingMessageSerializer : JsonSerializer<AbstractHandshakeMessage> {

    override fun serialize(message: AbstractHandshakeMessage?, type: Type?, context: JsonSerializationContext?): JsonElement? {

        // With no context nothing can be serialized, so the result is null for any message.
        return if (context == null) null else {

            // Each known type is cast to its concrete class, so a message of another class throws;
            // Gson writes the fields of the message's own class either way.
            when(message?.type) {
                "candidate" -> context.serialize(message as CandidateHandshakeMessage)
                "offer" -> context.serialize(message as OfferHandshakeMessage)
                "updatestream" -> context.serialize(message as QualityHandshakeMessage)
                "answer" -> context.serialize(message as AnswerHandshakeMessage)
                else -> context.serialize(message as ManyToManyHandshakeMessage)
            }
        }
    }
}
