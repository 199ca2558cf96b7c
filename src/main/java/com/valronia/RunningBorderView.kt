/*
 * Draws a rounded-rectangle outline stroked with a sweep gradient centered on the view, and spins
 * that gradient so a colored streak runs around the border. The gradient is built for the current
 * size in onSizeChanged and start. A ValueAnimator updates the shared angle, and onDraw rotates
 * the gradient by it on each frame. The animator field is null whenever no rotation runs.
 */
package com.valronia

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

class RunningBorderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    private val strokePx = 2.5f * resources.displayMetrics.density
    private val radiusPx = 24f * resources.displayMetrics.density
    /**
     * Half the stroke plus one pixel keeps the whole stroke inside the bounds; at density 2 the
     * stroke is 5 px and the inset is 3.5 px.
     */
    private val insetPx = strokePx / 2f + 1f

    /**
     * The stops with zero alpha at both ends leave only the band around positions 0.43 to 0.57
     * visible, which forms the streak.
     */
    private val colors = intArrayOf(
        0x00FFC24B,
        0x00FF7A59,
        0xFFFFC24B.toInt(),
        0xFFFF4D8D.toInt(),
        0xFF7C5CFF.toInt(),
        0x0035D0BA,
        0x00FFC24B,
    )
    private val positions = floatArrayOf(0f, 0.34f, 0.43f, 0.50f, 0.57f, 0.66f, 1f)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokePx
    }
    private val shaderMatrix = Matrix()
    private var sweep: SweepGradient? = null
    private var angle = 0f
    private var animator: ValueAnimator? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An AT_MOST spec on either axis, as wrap_content gives, measures to 0x0.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ||
            MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
        ) {
            setMeasuredDimension(0, 0)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        buildShader()
    }

    /**
     * The center is fixed when the gradient is created, so it is rebuilt for each size; with a
     * zero side there is no shader and onDraw draws nothing.
     */
    private fun buildShader() {
        if (width == 0 || height == 0) return
        sweep = SweepGradient(width / 2f, height / 2f, colors, positions)
        paint.shader = sweep
    }

    override fun onDraw(canvas: Canvas) {
        val s = sweep ?: return
        // Reset first, because postRotate adds onto the previous frame's rotation.
        shaderMatrix.reset()
        shaderMatrix.postRotate(angle, width / 2f, height / 2f)
        s.setLocalMatrix(shaderMatrix)
        val rect = RectF(insetPx, insetPx, width - insetPx, height - insetPx)
        canvas.drawRoundRect(rect, radiusPx, radiusPx, paint)
    }

    fun start() {
        // Calls made while the animation runs do nothing; stop and onDetachedFromWindow clear the
        // field so the animation can start again.
        if (animator != null) return
        buildShader()
        visibility = VISIBLE
        alpha = 0f
        animate().alpha(1f).setDuration(220).start()
        // One linear turn every 1.6 s, repeated forever, keeps the streak at a steady speed across
        // the wrap from 360 to 0.
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1600L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                angle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun stop() {
        animate().cancel()
        animator?.cancel()
        animator = null
        visibility = GONE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animate().cancel()
        animator?.cancel()
        animator = null
    }
}
