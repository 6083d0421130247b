/*
 * Supplies a new random UUID string on each call, usable as a lazy initializer.
 */
package com.privator.core_av.connection

import java.util.UUID

internal object UuidSupplier : () -> String {
    override fun invoke(): String = UUID.randomUUID().toString()
}
