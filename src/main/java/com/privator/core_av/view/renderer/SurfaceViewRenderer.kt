package com.privator.core_av.view.renderer

import android.content.Context
import android.util.AttributeSet

/**
 * A [ViewRenderer] extending the [org.webrtc.SurfaceViewRenderer].
 * It *renders* an [org.webrtc.VideoFrame].
 */
class SurfaceViewRenderer @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null) : org.webrtc.SurfaceViewRenderer(context, attrs), ViewRenderer
