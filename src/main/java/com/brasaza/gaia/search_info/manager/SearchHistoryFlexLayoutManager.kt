/*
 * Flexbox layout manager for search history that converts every incoming child layout params into
 * flexbox LayoutParams.
 */
package com.brasaza.gaia.search_info.manager

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager

class SearchHistoryFlexLayoutManager(context: Context)
    : FlexboxLayoutManager(context) {
    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): RecyclerView.LayoutParams {
        // Branch order matters: the subclass RecyclerView.LayoutParams comes first so its smart
        // cast selects the narrowest constructor.
        return when (lp) {
            is RecyclerView.LayoutParams -> LayoutParams(lp)
            is ViewGroup.MarginLayoutParams -> LayoutParams(lp)
            else -> LayoutParams(lp)
        }
    }
}
