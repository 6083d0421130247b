package com.privator.core_av.room.exceptions

/** Room exception generic */
class RoomException internal constructor(message: String) : Throwable(message)
