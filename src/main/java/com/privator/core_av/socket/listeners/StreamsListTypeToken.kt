/*
 * Carries the generic type of a nullable list of stream descriptions for Gson parsing.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.google.gson.reflect.TypeToken

internal class StreamsListTypeToken : TypeToken<ArrayList<PublishedStreamDescription?>?>()
