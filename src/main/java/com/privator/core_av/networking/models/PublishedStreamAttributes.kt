/*
 * Mutable holder for a published stream's room ID, type, name, user alias and room user; every
 * field is nullable and defaults to null.
 */
package com.privator.core_av.networking.models

import com.privator.core_av.room.RoomUser

data class PublishedStreamAttributes(
  var roomId: String? = null,
  var type: String? = null,
  var name: String? = null,
  var userAlias: String? = null,
  var usrObj: RoomUser? = null
)
