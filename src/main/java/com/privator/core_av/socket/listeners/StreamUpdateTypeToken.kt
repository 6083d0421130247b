/*
 * Carries the nullable StreamUpdate type for Gson parsing.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.networking.internal.models.StreamUpdate
import com.google.gson.reflect.TypeToken

internal class StreamUpdateTypeToken : TypeToken<StreamUpdate?>()
