/*
 * Arranges RecyclerView items as a wrapping flexbox and rebuilds every incoming child layout param
 * as a flexbox one.
 */
package com.brasaza.gaia.rescue.manager

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayoutManager

class RescueNotRepairReasonLayoutManager(context: Context) : FlexboxLayoutManager(context) {

    /**
     * The RecyclerView branch must come first: RecyclerView.LayoutParams is itself a
     * MarginLayoutParams, so the narrower overload would otherwise never be picked.
     */
    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): RecyclerView.LayoutParams =
            when (lp) {
                is RecyclerView.LayoutParams -> LayoutParams(lp)
                is ViewGroup.MarginLayoutParams -> LayoutParams(lp)
                else -> LayoutParams(lp)
            }
}
