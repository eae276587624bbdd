/*
 * Flexbox layout manager for person tags that turns any child layout params into
 * FlexboxLayoutManager.LayoutParams.
 */
package com.brasaza.gaia.search_info.manager

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager

class PersonTagFlexLayoutManager(context: Context): FlexboxLayoutManager(context) {
    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): RecyclerView.LayoutParams {
        // RecyclerView.LayoutParams is checked before MarginLayoutParams because it is a subclass;
        // each smart cast picks the matching copy constructor.
        return when (lp) {
            is RecyclerView.LayoutParams -> FlexboxLayoutManager.LayoutParams(lp)
            is ViewGroup.MarginLayoutParams -> FlexboxLayoutManager.LayoutParams(lp)
            else -> FlexboxLayoutManager.LayoutParams(lp)
        }
    }
}
