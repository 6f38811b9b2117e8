/*
 * Clips the children, but not its own background, to a rounded rectangle inset 2dp from every
 * edge. The inner radius is the 17dp outer radius minus the inset, which keeps the two curves
 * concentric. For example, at density 2 this gives an outer radius of 34px, an inset of 4px and an
 * inner radius of 30px.
 */
package com.talsaro.iptvapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

class RoundedCardFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density

    private val outerRadiusPx = 17f * density
    private val contentInsetPx = 2f * density
    private val innerRadiusPx = (outerRadiusPx - contentInsetPx).coerceAtLeast(0f)

    private val clipRect = RectF()
    private val clipPath = Path()

    override fun dispatchDraw(canvas: Canvas) {
        // With no size there is nothing to clip, so the children are drawn normally.
        if (width <= 0 || height <= 0) {
            super.dispatchDraw(canvas)
            return
        }

        // Saving and restoring keeps the clip from affecting anything drawn after the children.
        val checkpoint = canvas.save()

        clipRect.set(
            contentInsetPx,
            contentInsetPx,
            width.toFloat() - contentInsetPx,
            height.toFloat() - contentInsetPx
        )

        // The path object is reused, so it is reset each frame so that old rectangles do not pile
        // up and size changes are picked up.
        clipPath.reset()
        clipPath.addRoundRect(
            clipRect,
            innerRadiusPx,
            innerRadiusPx,
            Path.Direction.CW
        )

        canvas.clipPath(clipPath)

        super.dispatchDraw(canvas)

        canvas.restoreToCount(checkpoint)
    }
}
