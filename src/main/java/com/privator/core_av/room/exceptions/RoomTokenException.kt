package com.privator.core_av.room.exceptions

/** Room token exception */
class RoomTokenException internal constructor(message: String) : Throwable(message)
