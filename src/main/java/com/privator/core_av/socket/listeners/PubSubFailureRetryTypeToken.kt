/*
 * Carries the nullable PubSubFailure type for this listener's Gson parsing.
 */
package com.privator.core_av.socket.listeners

import com.privator.core_av.networking.internal.models.PubSubFailure
import com.google.gson.reflect.TypeToken

internal class PubSubFailureRetryTypeToken : TypeToken<PubSubFailure?>()
