/*
 * Function object yielding a fresh random UUID string on every call, usable wherever a () ->
 * String is expected.
 */
package com.privator.core_av.publisher.impl

import java.util.UUID

object UuidSupplier : () -> String {

    override fun invoke(): String {
        return UUID.randomUUID().toString()
    }
}
