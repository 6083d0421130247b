/*
 * Holds a name and version code, printed joined by a slash.
 */
package com.privator.core_av.networking.models

data class HostAppInfo(val name: String, val versionCode: String) {
    override fun toString(): String {
        // Example: name "app" with versionCode "42" gives "app/42".
        return "$name/$versionCode"
    }
}
