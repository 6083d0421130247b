/*
 * Holds socket event names as compile-time string constants in three groups. The values are the
 * exact, case-sensitive event strings, and they mix camelCase and snake_case, so each must stay
 * spelled exactly as written.
 */
package com.privator.core_av.socket.listeners

internal object SocketEventNames {
    const val ON_ADD_STREAM: String = "onAddStream"
    const val ON_REMOVE_STREAM: String = "onRemoveStream"
    const val ON_DATA_STREAM: String = "onDataStream"
    const val RECONNECTED: String = "reconnected"
    const val PUBLISH_ME: String = "publish_me"
    const val UNPUBLISH_ME: String = "unpublish_me"

    /**
     * Because these are const vals, their values are inlined at every use site, so renaming a
     * value requires recompiling all callers.
     */
    const val SIGNALING_MESSAGE_ERIZO: String = "signaling_message_erizo"
    const val SIGNALING_MESSAGE_PEER: String = "signaling_message_peer"
    const val CONNECTION_FAILED: String = "connection_failed"
    const val ON_UPDATE_STREAM_CONFIG: String = "onUpdateStreamConfig"

    /**
     * This group names the events the client emits, such as publish and subscribe.
     */
    const val TOKEN: String = "token"
    const val PUBLISH: String = "publish"
    const val START_RECORDER: String = "startRecorder"
    const val STOP_RECORDER: String = "stopRecorder"
    const val UNPUBLISH: String = "unpublish"
    const val SUBSCRIBE: String = "subscribe"
    const val UNSUBSCRIBE: String = "unsubscribe"
    const val SIGNALING_MESSAGE: String = "signaling_message"
    const val STREAM_UPDATE_CONFIG: String = "streamUpdateConfig"
}
