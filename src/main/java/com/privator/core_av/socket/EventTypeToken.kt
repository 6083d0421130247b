/*
 * Concrete Gson TypeToken fixed to Any?, for places that need a non-generic, reusable type token.
 */
package com.privator.core_av.socket

import com.google.gson.reflect.TypeToken

class EventTypeToken : TypeToken<Any?>()
