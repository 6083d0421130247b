/*
 * Carries the nullable PubSubFailure type for Gson parsing.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.networking.internal.models.PubSubFailure
import com.google.gson.reflect.TypeToken

internal class PubSubFailureTypeToken : TypeToken<PubSubFailure?>()
