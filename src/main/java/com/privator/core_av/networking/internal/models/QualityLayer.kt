/*
 * Pairs a spatialLayer of type VideoFpsQuality with a temporalLayer of type
 * VideoResolutionQuality, each defaulting to AUTO when not given.
 */
package com.privator.core_av.networking.internal.models

import com.privator.core_av.subscriber.VideoFpsQuality
import com.privator.core_av.subscriber.VideoResolutionQuality

public data class QualityLayer(
    public var spatialLayer: VideoFpsQuality = VideoFpsQuality.AUTO,
    public var temporalLayer: VideoResolutionQuality = VideoResolutionQuality.AUTO
)
