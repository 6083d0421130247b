/*
 * Converts between server stream descriptions and Stream objects, and builds the description the
 * local user publishes. It also answers network connectivity questions. toStream rebuilds the
 * RoomUser from the attributes that createStreamDescription fills. toPublishedStreamDescription
 * gives a lighter description that carries mute flags. The network helpers query
 * ConnectivityManager, choosing a per-type lookup or a scan of all networks depending on the API
 * level.
 */
package com.privator.core_av.socket

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType
import com.privator.core_av.room.RoomUser
import com.google.gson.JsonPrimitive
import com.google.gson.internal.LinkedTreeMap
import org.json.JSONObject

fun PublishedStreamDescription.toStream(): Stream {

    val description = this
    val core = PrivatorCoreAV.instance!! as PrivatorCoreAV

    // Prefers usrObj. A parsed map is wrapped in a JSONObject, and any other value, such as the
    // JSON string written by createStreamDescription, passes through unchanged. baseUser is the
    // fallback. If neither exists, toString gives "null", gson returns null and an empty RoomUser
    // is used.
    val userData =
        (description.attributes?.get("usrObj") as? LinkedTreeMap<*, *>)?.let { JSONObject(it) }
            ?: description.attributes?.get("usrObj") ?: description.attributes?.get("baseUser")

    val roomUser = core.gson.fromJson(
        userData.toString(),
        RoomUser::class.java
    ) ?: RoomUser()

    roomUser.userAlias = description.attributes?.get("userAlias")?.toString() ?: roomUser.userAlias

    // Screen sharing is flagged either by the name attribute or by the description's own screen
    // flag.
    val screen =
        description.attributes?.get("name")?.toString() == "screensharing" || description.screen

    val stream = Stream(true)
    stream.streamId = description.id!!
    stream.roomUser = roomUser
    stream.isScreenshare = screen
    stream.isAudioMuted = description.audioMuted
    stream.isVideoMuted = description.videoMuted
    stream.attributes = description.attributes
    stream.hasAudio = description.hasAudio
    stream.hasVideo = description.hasVideo
    // hasData reflects only whether a data field is present.
    stream.hasData = description.data != null
    return stream
}


fun toPublishedStreamDescription(stream: Stream, option: MuteStreamOption?): PublishedStreamDescription {
    return PublishedStreamDescription()
        .apply {
            audio = JsonPrimitive(stream.hasAudio)
            video = JsonPrimitive(stream.hasVideo)
            id = stream.streamId
            screen = stream.isScreenshare


            // Without an option, the mute flags keep whatever values PublishedStreamDescription
            // starts with.
            option?.let {
                audioMuted = it.audio
                videoMuted = it.video
            }
        }
}

/**
 * @return true if a network connection is available
 */
fun isNetworkConnected(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = cm.activeNetworkInfo

    // A missing active network yields false.
    return networkInfo?.isConnected == true
}

/**
 * @return true if mobile data is on
 */
fun isMobileConnected(context: Context): Boolean {
    return isNetworkTypeConnected(context, ConnectivityManager.TYPE_MOBILE)
}

/**
 * @return true if wifi connection is on
 */
fun isWifiConnected(context: Context): Boolean {
    return isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI)
}

private fun isNetworkTypeConnected(context: Context, type: Int): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Below Lollipop the type-based getNetworkInfo is used. From Lollipop on, every network is
    // scanned for a connected one of the requested type.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        cm.getNetworkInfo(type)?.isConnected == true
    else hasConnectedNetworkOfType(cm, type)
}

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
private fun hasConnectedNetworkOfType(cm: ConnectivityManager, type: Int): Boolean {
    cm.allNetworks.forEach {
        val networkInfo = cm.getNetworkInfo(it)
        if (networkInfo != null && networkInfo.type == type && networkInfo.isConnected)
            return true
    }
    return false
}

fun createStreamDescription(
    user: RoomUser,
    stream: Stream,
    info: RoomInfo
): PublishedStreamDescription {
    val core = PrivatorCoreAV.instance!! as PrivatorCoreAV
    return PublishedStreamDescription().apply {

        id = stream.streamId
        // Relay rooms are tagged p2p here and o2o in attributes. Any other room type gets erizo
        // and mtm.
        state = if (info.roomType == RoomType.RELAY) "p2p" else "erizo"
        audio = JsonPrimitive(stream.hasAudio)
        video = JsonPrimitive(stream.hasVideo)
        audioMuted = stream.isAudioMuted
        videoMuted = stream.isVideoMuted
        screen = stream.isScreenshare
        // The user is serialised twice, under usrObj and userObj, and toStream reads usrObj. A
        // missing room id or alias becomes an empty string.
        attributes = hashMapOf(
            "roomInfo" to (info.roomId ?: ""),
            "type" to (if (info.roomType == RoomType.RELAY) "o2o" else "mtm"),
            "name" to "android",
            "userAlias" to (user.userAlias ?: ""),
            "usrObj" to core.gson.toJson(user),
            "userObj" to core.gson.toJson(user)
        )
    }
}
