/*
 * Supplies a window-background drawable that draws nothing and only reports an Outline shaped like
 * a Compose Shape. draw, setAlpha and setColorFilter do nothing; getOutline sizes the shape to the
 * current bounds and converts the result into the platform Outline.
 */
package androidx.compose.ui.window

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.graphics.Outline as ComposeOutline

internal class WindowBackgroundShapeDrawable(
    private val shape: Shape,
    private val density: Density,
    private val layoutDirection: LayoutDirection
) : Drawable() {
    override fun draw(canvas: Canvas) {}

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getOutline(outline: Outline) {
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        // Zero or negative bounds leave the outline untouched, since the shape cannot be sized to
        // them.
        if (width <= 0f || height <= 0f) return
        // Alpha 0 keeps the outline from casting a visible shadow.
        outline.alpha = 0f
        // Rounded shapes keep only the top-left horizontal radius, so a 16px-by-8px top-left
        // corner becomes a uniform 16px radius on every corner.
        when (val shapeOutline = shape.createOutline(Size(width, height), layoutDirection, density)) {
            is ComposeOutline.Rectangle -> outline.setRect(bounds)
            is ComposeOutline.Rounded -> outline.setRoundRect(bounds, shapeOutline.roundRect.topLeftCornerRadius.x)
            is ComposeOutline.Generic -> {
                // Before API 30, generic shapes fall back to the plain bounds rectangle.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    outline.setRect(bounds)
                } else {
                    val composePath = shapeOutline.path
                    if (composePath is AndroidPath) {
                        outline.setPath(composePath.internalPath)
                    } else {
                        throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
                    }
                }
            }
        }
    }
}
