package com.privator.core_av.networking.models

import android.os.Build

/**
 * Builds a device info model
 *
 * @constructor
 *
 * @param platformOS the platform os
 * @param sdkVersion the sdk version
 * @param name the device model name
 * @param arch The device arch
 * @param model the device model
 */
internal data class DeviceInfo(
    val platformOS: String,
    val sdkVersion: String,
    val name: String,
    val arch: String,
    val model: String
) {

    /**
     * Only platformOS, name and model are used; sdkVersion and arch are left out, and the build
     * fingerprint is read from the device rather than from this model.
     */
    override fun toString(): String {
        return "Android/$platformOS ($name;$model) ${Build.FINGERPRINT}"
    }
}
