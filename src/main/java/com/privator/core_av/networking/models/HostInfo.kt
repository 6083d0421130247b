package com.privator.core_av.networking.models

/**
 * Build a host info model
 *
 * @constructor
 *
 * @param name of the host
 * @param versionCode the version code of the host
 */
internal data class HostInfo(
    val name: String,
    val versionCode: String
) {
    /**
     * Formats as name/versionCode, e.g. "app/42".
     */
    override fun toString(): String {
        return "$name/$versionCode"
    }
}
