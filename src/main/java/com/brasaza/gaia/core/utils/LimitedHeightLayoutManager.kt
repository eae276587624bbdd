/*
 * Sizes the list to its content: with items, height is the sum of every child's measured height
 * and width is the size from the parent's width spec; with none, LinearLayoutManager measures as
 * usual.
 */
package com.brasaza.gaia.core.utils

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class LimitedHeightLayoutManager protected constructor() : LinearLayoutManager(null) {
    override fun onMeasure(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        widthSpec: Int,
        heightSpec: Int
    ) {
        var width = 0
        var height = 0

        val count: Int = state.getItemCount()
        if (count > 0) {
            // Measure every item so the layout wraps the summed height of all children
            for (i in 0 until count) {
                val view: View = recycler.getViewForPosition(i)
                measureChild(view, widthSpec, heightSpec)
                // Taken from the spec rather than the child, so width ends as that size, e.g. 1080
                // for a 1080 px spec.
                val measuredWidth: Int = View.MeasureSpec.getSize(widthSpec)
                if (width <= measuredWidth) {
                    width = measuredWidth
                }
                val measuredHeight: Int = view.measuredHeight
                // For example, rows of 48, 48 and 60 px give 156.
                height += measuredHeight
            }
            setMeasuredDimension(width, height)
        } else {
            super.onMeasure(recycler, state, widthSpec, heightSpec)
        }
    }
}
