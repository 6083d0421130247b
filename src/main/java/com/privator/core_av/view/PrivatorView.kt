package com.privator.core_av.view

import android.content.Context
import android.graphics.PixelFormat
import android.util.AttributeSet
import com.privator.core_av.R
import com.privator.core_av.view.renderer.SurfaceViewRenderer

/**
 * PrivatorView is a [StreamView] rendering through a [SurfaceViewRenderer], prepared for showing single audio/video streams.
 *
 * When initialized, the user can set optional parameters such as:
 * @param [context] the context in which the view operates in.
 * @param [attrs] the view's attributes.
 * @param [defStyleAttr] the view's style attribute.
 *
 * @see [bringToFront]
 * @see [putAboveEverything]
 * @see [setMirror]
 */
class PrivatorView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : StreamView(context, attrs, defStyleAttr) {

    override fun inflateLayoutRes(): Int = R.layout.privator_view
    /**
     * The layout must contain a SurfaceViewRenderer with id video, otherwise this lookup throws.
     */
    override fun viewRenderer(): SurfaceViewRenderer = findViewById<SurfaceViewRenderer>(R.id.video)!!

    override fun handleAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        if (attrs == null) return
        // Defaults come only from the XML attributes and the given style attribute, since the
        // default style resource passed is 0.
        val arr = context.theme.obtainStyledAttributes(attrs, R.styleable.PrivatorViewStyle, defStyleAttr, 0)
        try {
            if (arr.getBoolean(R.styleable.PrivatorViewStyle_mirror, false))
                setMirror(true)

            if (arr.getBoolean(R.styleable.PrivatorViewStyle_bringToFront, false))
                bringToFront(true)

            if (arr.getBoolean(R.styleable.PrivatorViewStyle_putAboveEverything, false))
                putAboveEverything(true)
        } finally {
            // Recycling in finally returns the TypedArray to the pool even if reading an attribute
            // throws.
            arr.recycle()
        }
    }

    /**
     * Use these methods to control the z order of the renderer.
     *
     * @param bringToFront the desired status.
     */
    fun bringToFront(bringToFront: Boolean) {
        // A media overlay sits above other surfaces but stays below the window's own views.
        findViewById<SurfaceViewRenderer>(R.id.video)!!.setZOrderMediaOverlay(bringToFront)
        // A transparent surface format lets content behind the renderer show through once it sits
        // above the window.
        findViewById<SurfaceViewRenderer>(R.id.video)!!.holder.setFormat(PixelFormat.TRANSPARENT)
    }

    fun putAboveEverything(putAboveEverything: Boolean) {
        findViewById<SurfaceViewRenderer>(R.id.video)!!.setZOrderOnTop(putAboveEverything)
        // setZOrderOnTop places the surface above the window itself, covering other views and
        // media overlays as well.
        findViewById<SurfaceViewRenderer>(R.id.video)!!.holder.setFormat(PixelFormat.TRANSPARENT)
    }
}
