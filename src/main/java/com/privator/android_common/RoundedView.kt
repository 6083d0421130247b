package com.privator.android_common

import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Clips a view to a circle or to a rounded rectangle. The implementing class must be a [View]; the
 * shape is kept in the view's outline provider, which also clips the view's children.
 */
interface RoundedView {

    fun round(round: Boolean) = (this as View).applyShape(if (round) CIRCLE else 0f)

    fun setCornerRadius(radius: Float) = (this as View).applyShape(radius)

    /**
     * Clips [canvas] to the view's shape, if one is set.
     */
    fun setRoundClip(view: View, canvas: Canvas?) {
        val shape = view.outlineProvider as? Shape ?: return
        val r = shape.radiusOf(view)
        canvas?.clipPath(Path().apply {
            addRoundRect(0f, 0f, view.width.toFloat(), view.height.toFloat(), r, r, Path.Direction.CW)
        })
    }
}

private const val CIRCLE = -1f

private class Shape(val radius: Float) : ViewOutlineProvider() {
    fun radiusOf(view: View) = if (radius == CIRCLE) minOf(view.width, view.height) / 2f else radius

    override fun getOutline(view: View, outline: Outline) =
        outline.setRoundRect(0, 0, view.width, view.height, radiusOf(view))
}

private fun View.applyShape(radius: Float) {
    outlineProvider = if (radius != 0f) Shape(radius) else ViewOutlineProvider.BACKGROUND
    clipToOutline = radius != 0f
    // A FrameLayout skips onDraw until told it draws.
    setWillNotDraw(radius == 0f)
    invalidate()
}
