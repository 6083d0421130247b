/*
 * Converts between Stream and PublishedStreamDescription and checks network connectivity through
 * ConnectivityManager. toStream and buildDescription read Gson from PrivatorCoreAV.instance, so
 * they fail when that instance is null. buildDescription writes the user into the "usrObj"
 * attribute as a JSON string, and toStream accepts that attribute either as a parsed map or as a
 * raw value. toDescription copies only the media flags, the id and the mute state, with no
 * attributes or state.
 */
@file:JvmName("StreamUtils")

package com.privator.core_av.network.utils

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType
import com.privator.core_av.room.RoomUser
import com.google.gson.JsonPrimitive
import com.google.gson.internal.LinkedTreeMap
import org.json.JSONObject

/**
 * Builds a local stream from a published description; throws if PrivatorCoreAV has no instance or
 * the description has no id.
 */
fun toStream(description: PublishedStreamDescription): Stream {
    val av = PrivatorCoreAV.instance!! as PrivatorCoreAV

    // The user comes from "usrObj" (as a map or raw value), falling back to "baseUser"
    val usrObj = (description.attributes?.get("usrObj") as? LinkedTreeMap<*, *>)?.let {
        // Gson gives nested objects as LinkedTreeMap, so it is wrapped in a JSONObject to make
        // toString produce JSON rather than map text.
        JSONObject(it)
    } ?: description.attributes?.get("usrObj") ?: description.attributes?.get("baseUser")
    // If neither attribute exists, usrObj is null and toString gives "null", which Gson parses to
    // null, so a default RoomUser is used.
    val user = av.gson.fromJson(usrObj.toString(), RoomUser::class.java) ?: RoomUser()

    // A missing alias attribute keeps the alias parsed from the user object.
    user.userAlias = description.attributes?.get("userAlias")?.toString() ?: user.userAlias

    // buildDescription sets name to "android", so streams built there are marked as screen shares
    // only through the screen flag.
    val isScreenSharing = description.attributes?.get("name")?.toString() == "screensharing" || description.screen

    return Stream(isRemote = true).also {
        // A description without an id throws here.
        it.streamId = description.id!!
        it.roomUser = user
        it.isScreenshare = isScreenSharing
        it.isAudioMuted = description.audioMuted
        it.isVideoMuted = description.videoMuted
        it.attributes = description.attributes
        it.hasAudio = description.hasAudio
        it.hasVideo = description.hasVideo
        // Only the presence of data counts, not its content.
        it.hasData = description.data != null
    }
}

fun toDescription(stream: Stream): PublishedStreamDescription {
    val description = PublishedStreamDescription()

    description.audio = JsonPrimitive(stream.hasAudio)
    description.video = JsonPrimitive(stream.hasVideo)
    description.id = stream.streamId
    description.screen = stream.isScreenshare
    description.audioMuted = stream.isAudioMuted
    description.videoMuted = stream.isVideoMuted

    return description
}

/**
 * Returns false when there is no active network.
 */
fun isNetworkConnected(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return cm.activeNetworkInfo?.isConnected == true
}

fun isMobileConnected(context: Context) = isConnectedToType(context, ConnectivityManager.TYPE_MOBILE)

fun isWifiConnected(context: Context) = isConnectedToType(context, ConnectivityManager.TYPE_WIFI)

private fun isConnectedToType(context: Context, type: Int): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    return when {
        // Before Lollipop, a single lookup by type is used; later versions scan every network.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> cm.getNetworkInfo(type)?.isConnected == true
        else -> hasConnectedNetworkOfType(cm, type)
    }
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
private fun hasConnectedNetworkOfType(connectivityManager: ConnectivityManager, type: Int) = connectivityManager.allNetworks.any {
    connectivityManager.getNetworkInfo(it)?.let { net -> net.type == type && net.isConnected } == true
}

fun buildDescription(user: RoomUser, stream: Stream, info: RoomInfo): PublishedStreamDescription {
    val av = PrivatorCoreAV.instance!! as PrivatorCoreAV

    val description = PublishedStreamDescription()
    description.id = stream.streamId
    // RELAY rooms give "p2p", and every other room type, including null, gives "erizo".
    description.state = if (info.roomType == RoomType.RELAY) "p2p" else "erizo"
    description.audio = JsonPrimitive(stream.hasAudio)
    description.video = JsonPrimitive(stream.hasVideo)
    description.audioMuted = stream.isAudioMuted
    description.videoMuted = stream.isVideoMuted
    description.screen = stream.isScreenshare
    description.attributes = HashMap<String, Any>().apply {
        // Null room ids and aliases are stored as empty strings.
        put("roomInfo", info.roomId ?: "")
        put("type", if (info.roomType == RoomType.RELAY) "o2o" else "mtm")
        put("name", "android")
        put("userAlias", user.userAlias ?: "")
        // The same user JSON is stored under both "usrObj" and "userObj", and toStream reads only
        // "usrObj".
        put("usrObj", av.gson.toJson(user))
        put("userObj", av.gson.toJson(user))
    }

    return description
}
