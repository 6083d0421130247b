/*
 * Connection lifecycle phases of a room, exposed through roomState and onRoomStateChanged.
 */
package com.privator.core_av.room

enum class RoomState {
    DISCONNECTED,
    CONNECTING,
    RECONNECTING,
    CONNECTED,
    DISPOSING,
    DISPOSED,
    FAILED
}
