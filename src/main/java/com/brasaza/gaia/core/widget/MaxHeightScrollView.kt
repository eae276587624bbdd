/*
 * Caps a NestedScrollView's height at half the display height. onMeasure lets the parent class
 * measure first and then measures the children again. It keeps the width from the incoming spec
 * and replaces the height with computeMaxHeight. That value is either the exact height the parent
 * gave or the first child's measured height, whichever the spec mode selects.
 */
package com.brasaza.gaia.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.WindowManager
import androidx.core.widget.NestedScrollView

class MaxHeightScrollView : NestedScrollView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Re-measures the children so the first child's measuredHeight is current when
        // computeMaxHeight reads it.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                computeMaxHeight(heightMeasureSpec)
        )
    }

    // 计算设置最大高度
    private fun computeMaxHeight(measureSpec: Int): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        // Example: a 2340px-tall display gives a 1170px cap, so a 1500px child or an EXACTLY spec
        // of 2000 becomes 1170, while a 600px child keeps 600.
        val maxHeight = display.height / 2
        val measureHeight: Int
        val oriMeasureMode = MeasureSpec.getMode(measureSpec)
        val oriScrollViewHeight = MeasureSpec.getSize(measureSpec)
        measureHeight = when (oriMeasureMode) {
            MeasureSpec.EXACTLY ->                 //当明确指定了嵌套它的布局高度时直接返回明确指定值
                oriScrollViewHeight
            else ->                 //当没有指定嵌套它的布局高度时直接返回子View的总高度
                getChildAt(0).measuredHeight
        }
        return if (measureHeight > maxHeight) {
            maxHeight
        } else measureHeight
    }
}
