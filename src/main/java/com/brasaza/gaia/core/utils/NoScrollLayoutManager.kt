/*
 * Grid layout manager that refuses scrolling on both axes, so its RecyclerView lays items out but
 * never scrolls them.
 */
package com.brasaza.gaia.core.utils

import androidx.recyclerview.widget.GridLayoutManager

class NoScrollLayoutManager protected constructor() : GridLayoutManager(null, 0) {
    override fun canScrollVertically(): Boolean {
        return false
    }

    override fun canScrollHorizontally(): Boolean {
        return false
    }
}
