/*
 * Gson type token describing Any, used for untyped decoding.
 */
package com.privator.core_av.socket

import com.google.gson.reflect.TypeToken

class ReconnectingTypeToken : TypeToken<Any>()
