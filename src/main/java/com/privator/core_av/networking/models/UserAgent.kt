package com.privator.core_av.networking.models

import android.os.Build
import com.privator.core_av.PrivatorCoreAV

/** Represents a user agent singleton that identifies the device and host app that make the requests.
 * It can be formatted as string with the [toString] method */
internal object UserAgent {

    /** Returns the user agent
     * @return a string that represents the user agent
     */
    override fun toString(): String {
        // Throws if the core instance is not yet set or is not a PrivatorCoreAV, so this must only
        // be called after setup.
        val privator = PrivatorCoreAV.instance!! as PrivatorCoreAV
        val deviceInfo = privator.deviceInfo
        val hostInfo = privator.hostInfo

        // Fields are space-separated "Key/value" tokens; values containing spaces, such as a
        // device name, are appended as they are and can blur token boundaries.
        return StringBuilder()
            .append("Privator/").append(privator.libInfo)
            .append(" OS/Android/").append(deviceInfo.platformOS)
            .append(" WebRTC/4044")
            .append(" Host/").append(hostInfo.name).append("/").append(hostInfo.versionCode)
            .append(" Device/").append(deviceInfo.name).append("/").append(deviceInfo.model)
            .append(" ABIs/").append(deviceInfo.arch)
            .append(" API/").append(deviceInfo.sdkVersion)
            .append(" Fingerprint/").append(Build.FINGERPRINT)
            .toString()
    }
}
