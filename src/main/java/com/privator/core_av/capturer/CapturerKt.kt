/*
 * Creates a capturer from a configuration block and returns it as the requested Capturer subtype.
 */
package com.privator.core_av.capturer

import androidx.appcompat.app.AppCompatActivity

/**
 * T is reified, so this cast is checked and throws on a mismatch.
 */
inline fun <reified T> capturer(context: AppCompatActivity, block: CapturerFactory.() -> Unit): T where T : Capturer<*, *> =
        CapturerFactory(context, block)
                .create(Capturer::class) as T
