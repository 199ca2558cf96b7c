/*
 * Works out a square from the screen size, caps it by any size the parent offers, and measures the
 * children with that exact square.
 */
package com.valronia

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class SquareScannerFrame @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val sidePadding = dp(32)
        val maxFrameSize = dp(520)
        val verticalChrome = dp(152)
        val minFrameSize = dp(180)
        // Example at density 3 on a 1080x2340 screen: target 993, width 993-96=897, height
        // 2340-456=1884, so the square is 897.
        val targetSize = (resources.displayMetrics.widthPixels * 0.92f)
            .toInt()
            .coerceAtMost(maxFrameSize)
        val availableWidth = (targetSize - sidePadding).coerceAtLeast(minFrameSize)
        val availableHeight = (resources.displayMetrics.heightPixels - verticalChrome)
            .coerceAtLeast(minFrameSize)
        val availableSquare = minOf(availableWidth, availableHeight)

        // An UNSPECIFIED axis sets no cap. Any other mode, AT_MOST included, limits the square to
        // the parent's size, which can push it below the 180 dp floor.
        val requestedWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            availableSquare
        } else {
            MeasureSpec.getSize(widthMeasureSpec)
        }
        val requestedHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            availableSquare
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        val size = minOf(availableSquare, requestedWidth, requestedHeight)
        val exactSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        super.onMeasure(exactSpec, exactSpec)
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
