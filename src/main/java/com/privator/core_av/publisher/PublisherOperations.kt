/*
 * Module-internal publish, unpublish and dispose operations for a publisher, kept off the public
 * interface.
 */
package com.privator.core_av.publisher

import com.privator.core_av.room.RoomInfo

internal interface PublisherOperations {

    fun publish(roomInfo: RoomInfo): Publisher

    fun unpublish()

    fun dispose()
}
