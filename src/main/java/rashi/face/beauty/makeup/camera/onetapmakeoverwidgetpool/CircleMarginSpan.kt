/*
 * Draws a filled round bullet in the leading margin of the first line of the text it spans. The
 * margin it reserves is twice the radius plus the gap. With hardware acceleration it draws a
 * cached circle Path scaled to 1.2 times the radius; otherwise it calls drawCircle directly. The
 * style of the shared Paint is switched to FILL and put back afterwards.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan

internal class CircleMarginSpan(
        private val radius: Int = 4,
        private val gap: Int = 2
) : LeadingMarginSpan {
    private val useCustomColor = false
    private val customColor = 0
    /**
     * Created on the first hardware-accelerated draw and reused for every later draw, so the
     * radius cannot change after that.
     */
    private var path: Path? = null

    override fun getLeadingMargin(first: Boolean): Int {
        // With the defaults this is 4 * 2 + 2 = 10 pixels for every line.
        return radius * 2 + gap
    }

    @SuppressLint("NewApi")
    override fun drawLeadingMargin(
            canvas: Canvas,
            paint: Paint,
            x: Int,
            dir: Int,
            top: Int,
            baseline: Int,
            bottom: Int,
            text: CharSequence,
            start: Int,
            end: Int,
            first: Boolean,
            layout: Layout
    ) {
        @Suppress("NAME_SHADOWING") val text = text as Spanned
        // drawLeadingMargin runs for each line the span covers, so this check puts the bullet only
        // on the line where the span starts.
        if (text.getSpanStart(this) == start) {
            val style = paint.style
            var color = 0
            if (useCustomColor) {
                color = paint.color
                paint.color = customColor
            }
            paint.style = Paint.Style.FILL

            if (canvas.isHardwareAccelerated) {
                // Do hardware accelerated drawing
                if (path == null) {
                    path = Path()
                    path!!.addCircle(0.0f, 0.0f, radius * 1.2f, Path.Direction.CW)
                }
                canvas.save()
                // dir is -1 for right-to-left text, so the offset moves the centre left of x. For
                // radius 4 the centre is 5.8 px from x, vertically midway between top and bottom.
                canvas.translate(x + dir * (radius * 1.2f + 1), (top + bottom) / 2.0f)
                canvas.drawPath(path!!, paint)
                canvas.restore()
            } else {
                // With radius 4 the software path draws a radius-4 circle centred 5 px from x,
                // slightly smaller than the 4.8 px hardware circle.
                canvas.drawCircle(
                        x + dir * (radius + 1).toFloat(),
                        (top + bottom) / 2.0f,
                        radius.toFloat(),
                        paint
                )
            }

            if (useCustomColor) {
                paint.color = color
            }
            // The Paint is shared with text drawing, so leaving FILL set would change how the text
            // after the bullet is drawn.
            paint.style = style
        }
    }
}
