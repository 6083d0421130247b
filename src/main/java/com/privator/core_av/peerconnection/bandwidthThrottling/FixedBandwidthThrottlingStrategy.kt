package com.privator.core_av.peerconnection.bandwidthThrottling

/**
 * [AbstractBandwidthThrottlingStrategy] simple fixed implementation when you want to fix a specific max bandwidth
 */
class FixedBandwidthThrottlingStrategy(private val maxBandwidth: Int): AbstractBandwidthThrottlingStrategy()  {
    /**
     * The value passed in is returned as is, with no check for zero or negative numbers.
     */
    override fun maxBandwidth() = maxBandwidth
}
