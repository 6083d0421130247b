package com.privator.core_av.peerconnection.bandwidthThrottling

import android.content.Context
import com.privator.core_av.socket.isMobileConnected
import com.privator.core_av.socket.isWifiConnected
import java.lang.ref.WeakReference

/**
 * [AbstractBandwidthThrottlingStrategy] sets max bandwidth (in kbps) dynamically based on
 * the current network you are connected to
 * @property wifiMaxBandwidth max bandwidth (in kbps) of video stream on wifi network
 * @property cellularMaxBandwidth max bandwidth (in kbps) of video stream on cellular network
 */
class NetworkAwareBandwidthThrottlingStrategy constructor(val wifiMaxBandwidth: Int, val cellularMaxBandwidth: Int) : AbstractBandwidthThrottlingStrategy() {
    /**
     * Only this constructor stores a Context; with the primary one maxBandwidth() always returns
     * Int.MAX_VALUE.
     */
    constructor(context: Context, wifiMaxBandwidth: Int = Int.MAX_VALUE, cellularMaxBandwidth: Int = 600) : this(wifiMaxBandwidth, cellularMaxBandwidth) {
        // Held weakly, so a collected Context falls back to Int.MAX_VALUE instead of keeping it
        // alive.
        mContext = WeakReference(context)
    }

    @Transient
    private var mContext: WeakReference<Context>? = null

    override fun maxBandwidth(): Int {
        // Anything other than the first check falls back to cellularMaxBandwidth.
        return mContext?.get()?.let {
            if (isWifiConnected(it)) wifiMaxBandwidth
            else if (isMobileConnected(it)) cellularMaxBandwidth
            else cellularMaxBandwidth
        } ?: Int.MAX_VALUE
    }


}
