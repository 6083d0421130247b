/*
 * Gson type token for decoding disconnect arguments as a string list.
 */
package com.privator.core_av.socket

import com.google.gson.reflect.TypeToken

class DisconnectTypeToken : TypeToken<ArrayList<String>>()
