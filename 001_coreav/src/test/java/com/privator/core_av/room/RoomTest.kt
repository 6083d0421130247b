package com.privator.core_av.room

import com.privator.core_av.RecordingRoomObserver
import com.privator.core_av.idleUntil
import com.privator.core_av.initCore
import com.privator.core_av.stubs.licode.LicodeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomTest {

    private val server = LicodeServer()

    @Before
    fun setUp() {
        server.start()
        initCore()
    }

    @After
    fun tearDown() {
        Room.destroyAll()
        server.stop()
    }

    @Test
    fun joinsAndLeavesARoom() {
        val room = Room[RoomToken(server.createToken("lobby"))]
        val observer = RecordingRoomObserver()
        room.addRoomObserver(observer)
        room.join()
        idleUntil("room connected") { room.roomState == RoomState.CONNECTED && "roomEnter" in observer.events }
        assertEquals(RoomType.ROUTED, room.roomInfo?.roomType)
        room.leave()
        idleUntil("room disposed") { room.roomState == RoomState.DISPOSED && "roomExit" in observer.events }
    }
}
