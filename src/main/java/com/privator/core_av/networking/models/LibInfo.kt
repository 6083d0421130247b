package com.privator.core_av.networking.models

/**
 * Builds a info model
 *
 * @constructor
 *
 * @param name
 * @param versionCode
 */
internal data class LibInfo(
    val name: String,
    val versionCode: String
) {

    /**
     * Formats as name/versionCode, the same shape as HostInfo.
     */
    override fun toString(): String {
        return "$name/$versionCode"
    }
}
