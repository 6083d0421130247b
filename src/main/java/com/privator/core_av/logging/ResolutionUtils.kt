/*
 * Gives width over height, e.g. 1280 by 720 gives about 1.78.
 */
package com.privator.core_av.logging

fun ratio(width: Int, height: Int): Double {
    return width.toDouble() / height
}
