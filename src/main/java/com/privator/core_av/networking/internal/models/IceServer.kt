package com.privator.core_av.networking.internal.models

/**
 *
 *  Ice server data class
 */
data class IceServer(var url: String? = null, var username: String? = null, var credential: String? = null)
