package com.privator.core_av.socket.listeners

import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.google.gson.reflect.TypeToken

/**
 * @suppress
 *
 */
internal class PublishedStreamTypeToken : TypeToken<PublishedStreamDescription>()
