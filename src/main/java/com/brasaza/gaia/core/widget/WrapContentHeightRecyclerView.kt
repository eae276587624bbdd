/*
 * A RecyclerView that reads a maximum height from its styleable and caps its measured height
 * there. Within that cap it still sizes to its content.
 */
package com.brasaza.gaia.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R

class WrapContentHeightRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {
    private val maxHeight: Int

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.WrapContentHeightRecyclerView)

        // first attribute of the styleable: the maximum height
        maxHeight = ta.getLayoutDimension(0, 0)

        ta.recycle()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        var h = heightSpec
        // A positive cap replaces the parent's spec with AT_MOST maxHeight. If the attribute is
        // unset (0), or is match_parent or wrap_content (negative values), the parent's spec is
        // used unchanged.
        if (maxHeight > 0) {
            h = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        }

        super.onMeasure(widthSpec, h)
    }
}
