/*
 * Checks that a NetworkLogger.Delegate given to PrivatorCoreAV.Builder sees a room's signalling
 * traffic during one join and leave. The delegate records the connect, each sent and received
 * message, errors and the disconnect as strings. Assertions then look for the connect line first,
 * the sent token, a successful answer and the disconnect.
 */
package com.privator.core_av.utils

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.idleUntil
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomState
import com.privator.core_av.room.RoomToken
import com.privator.core_av.stubs.licode.LicodeServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class NetworkLoggerTest {

    @Test
    fun seesAJoinsTraffic() {
        // Synchronized because the delegate may be called off the test thread.
        val lines = Collections.synchronizedList(mutableListOf<String>())
        // The core is set up with the delegate before any room exists, so the room's first
        // connection is captured.
        PrivatorCoreAV.init(PrivatorCoreAV.Builder(RuntimeEnvironment.getApplication()).setNetworkLogger(object : NetworkLogger.Delegate {
            override fun onConnected(tag: String, url: String) { lines += "connected $tag $url" }
            override fun onMessageReceived(tag: String, response: String) { lines += "received $tag $response" }
            override fun onMessageSent(tag: String, request: String) { lines += "sent $tag $request" }
            override fun onError(tag: String, reason: String) { lines += "error $tag $reason" }
            override fun onDisconnected(tag: String) { lines += "disconnected $tag" }
        }))
        val server = LicodeServer().start()
        val room = Room[RoomToken(server.createToken("logged"))]
        room.join()
        // Waiting for CONNECTED ensures the token exchange has happened before leaving.
        idleUntil("joined") { room.roomState == RoomState.CONNECTED }
        room.leave()
        server.stop()

        // Callbacks carry the package name as their tag, and the connect callback carries the
        // server's plain-http local URL.
        assertEquals("connected com.privator.core_av http://127.0.0.1:${server.port}", lines.first())
        assertTrue(lines.toString(), lines.contains("sent com.privator.core_av token"))
        // At least one answer from the server contains "success".
        assertTrue(lines.toString(), lines.any { it.startsWith("received com.privator.core_av") && "success" in it })
        assertTrue(lines.toString(), lines.contains("disconnected com.privator.core_av"))
    }
}
