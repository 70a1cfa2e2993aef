/*
 * Draws a small line chart of the latest 24 samples, scaled between the lowest and highest value
 * currently held. Callers push values through addSample, which trims the history and recolors the
 * line from the newest value unless configure has fixed a color. Both methods invalidate the view,
 * so onDraw rebuilds the line and fill paths from the stored points each time. With area fill on,
 * a vertical gradient in the line color fades to transparent under the line.
 */
package com.torvodor.portal.diagnostics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

class SparklineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val points = mutableListOf<Double>()
    private var lineColor = Color.parseColor("#16A34A")
    /**
     * When non-null, this color overrides the value-based coloring in addSample on every later
     * sample.
     */
    private var fixedColor: Int? = null
    private var showAreaFill = false
    private val path = Path()
    private val fillPath = Path()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style       = Paint.Style.STROKE
        strokeWidth = 3.2f
        strokeCap   = Paint.Cap.ROUND
        strokeJoin  = Paint.Join.ROUND
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    fun configure(colorHex: String? = null, areaFill: Boolean = false) {
        fixedColor    = colorHex?.let { Color.parseColor(it) }
        showAreaFill  = areaFill
        if (fixedColor != null) lineColor = fixedColor!!
        invalidate()
    }

    fun addSample(value: Double) {
        points.add(value)
        // Drops the oldest point once more than 24 are held, so the chart shows a sliding window.
        if (points.size > 24) points.removeAt(0)
        if (fixedColor == null) {
            // Only the newest sample sets the color. For example, 80 gives amber, 200 or -1 gives
            // red, and 40 or exactly 70 gives green.
            lineColor = when {
                value < 0 || value > 150 -> Color.parseColor("#DC2626")   // red
                value > 70               -> Color.parseColor("#D97706")   // amber
                else                     -> Color.parseColor("#16A34A")   // green
            }
        } else {
            lineColor = fixedColor!!
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A line needs at least two points, and a view with zero size has no area to draw in.
        if (points.size < 2 || width <= 0 || height <= 0) return
        paint.color = lineColor
        val max   = points.maxOrNull() ?: 50.0
        val min   = points.minOrNull() ?: 0.0
        // The floor of 4 keeps flat data from dividing by zero. If every point is 10, the range is
        // 4, each point normalizes to 0, and the line sits along the bottom.
        val range = (max - min).coerceAtLeast(4.0)
        val usableHeight = (height - 12f).coerceAtLeast(1f)
        val stepX = width.toFloat() / (points.size - 1).coerceAtLeast(1)
        path.reset()
        fillPath.reset()

        points.forEachIndexed { index, point ->
            val x = index * stepX
            val normalized = ((point - min) / range).toFloat().coerceIn(0f, 1f)
            // This leaves 6 pixels of padding at the top and bottom. With a height of 100, the
            // usable height is 88, so a normalized 0 maps to y 94 and a normalized 1 maps to y 6.
            val y = (height - 6f) - normalized * usableHeight
            if (index == 0) {
                path.moveTo(x, y)
                // The fill outline starts on the bottom edge, so closing it later encloses the
                // area under the line.
                fillPath.moveTo(x, height.toFloat())
                fillPath.lineTo(x, y)
            } else {
                path.lineTo(x, y)
                fillPath.lineTo(x, y)
            }
        }

        if (showAreaFill) {
            fillPath.lineTo(width.toFloat(), height.toFloat())
            fillPath.close()
            // The gradient is rebuilt on every draw so it follows the current line color, starting
            // at alpha 65 at the top.
            fillPaint.shader = LinearGradient(
                0f, 0f, 0f, height.toFloat(),
                Color.argb(65, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor)),
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP
            )
            canvas.drawPath(fillPath, fillPaint)
        }
        canvas.drawPath(path, paint)
    }
}
