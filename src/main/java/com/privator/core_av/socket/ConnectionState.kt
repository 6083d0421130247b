package com.privator.core_av.socket

/**
 * ConnectionState
 */
enum class ConnectionState {
    /**
     * Disconnected state described both when connection failed or when disconnect has been called.
     */
    DISCONNECTED,
    /**
     * Connecting state described when connect has been called.
     */
    CONNECTING,
    /**
     * Connected state described when server has called connection successfully.
     */
    CONNECTED,
    /**
     * Reconnecting state described when reconnection has been called.
     */
    RECONNECTING
}
