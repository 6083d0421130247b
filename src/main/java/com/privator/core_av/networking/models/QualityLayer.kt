/*
 * Pairs two quality settings for a stream layer, both defaulting to AUTO, so QualityLayer() leaves
 * both on AUTO.
 */
package com.privator.core_av.networking.models

import com.privator.core_av.subscriber.VideoFpsQuality
import com.privator.core_av.subscriber.VideoResolutionQuality

internal data class QualityLayer(var spatialLayer: VideoFpsQuality = VideoFpsQuality.AUTO, var temporalLayer: VideoResolutionQuality = VideoResolutionQuality.AUTO)
