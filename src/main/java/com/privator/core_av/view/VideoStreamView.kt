/*
 * Gives StreamView a texture-based renderer from its own layout and applies XML rounding and
 * mirroring; StreamView's init inflates the layout, calls viewRenderer(), then handleAttributes,
 * so setMirror finds the renderer ready.
 */
package com.privator.core_av.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.privator.android_common.RoundedView
import com.privator.core_av.R
import com.privator.core_av.view.renderer.TextureViewRenderer
import kotlin.jvm.JvmOverloads

class VideoStreamView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : StreamView(context, attrs, defStyleAttr), RoundedView {

    /**
     * Only valid after inflation; throws if the layout lacks this id.
     */
    override fun viewRenderer(): TextureViewRenderer = findViewById<TextureViewRenderer>(R.id.video)!!

    override fun inflateLayoutRes() = R.layout.video_stream_view

    override fun handleAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        attrs?.let {
            val typedArray = context.theme.obtainStyledAttributes(it, R.styleable.VideoStreamViewStyle, defStyleAttr, 0)
            try {
                // The round flag wins; a corner radius applies only when round is false and it
                // exceeds zero.
                if (typedArray.getBoolean(R.styleable.VideoStreamViewStyle_round, false)) round(true)
                else typedArray.getDimensionPixelSize(R.styleable.VideoStreamViewStyle_corner_radius, 0).takeIf { it > 0 }?.let { setCornerRadius(it.toFloat()) }
                if (typedArray.getBoolean(R.styleable.VideoStreamViewStyle_mirror, false)) setMirror(true)
            } finally {
                // Recycled in finally even if a read throws.
                typedArray.recycle()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        setRoundClip(this, canvas)
        super.onDraw(canvas)
    }
}
