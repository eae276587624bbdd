/*
 * Shows a two-tab header, left and right, where index 0 stands for Selection.All and 1 for
 * Selection.OnlySelf. bindTitles sets both labels, wires each tap to selectTab and then selects
 * the starting index. selectTab restyles both tabs and reports the choice to the listener. The
 * starting selection is reported only if setOnSelectListener was called before bindTitles.
 */
package com.brasaza.gaia.rescue.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.brasaza.gaia.R

class RescueListCustomTitle @JvmOverloads constructor(context: Context) : LinearLayout(context) {

    /**
     * inflate with this as root attaches the layout and returns this view, so lookups search this
     * view's own children.
     */
    private val rootView = LayoutInflater.from(context).inflate(R.layout.view_rescue_list_title, this)

    /**
     * Read each time selectTab runs; while it is null, selections only restyle the tabs.
     */
    private var onSelectListener: ((selectType: Selection) -> Unit)? = null

    /**
     * Returns this so the listener or other calls can be chained. The labels may change on a
     * second call, but the click listeners are simply replaced.
     */
    fun bindTitles(left: String, right: String, index: Int): RescueListCustomTitle {

        rootView.findViewById<TextView>(R.id.tv_left_title)?.text = left
        rootView.findViewById<TextView>(R.id.tv_left_title)?.setOnClickListener {
            selectTab(0)
        }
        rootView.findViewById<TextView>(R.id.tv_right_title)?.text = right
        rootView.findViewById<TextView>(R.id.tv_right_title)?.setOnClickListener {
            selectTab(1)
        }
        // Selecting here also invokes the listener, if one is set, with the starting tab.
        selectTab(index)
        return this
    }

    @SuppressLint("CutPasteId")
    fun selectTab(index: Int) {
        // Only indexes above 1 return early; a negative index falls through to the else branches,
        // so nothing is restyled and no callback fires.
        if (index > 1) {
            return
        }
        val selectTextView = when (index) {
            0 -> rootView.findViewById<TextView>(R.id.tv_left_title)
            1 -> rootView.findViewById<TextView>(R.id.tv_right_title)
            else -> null
        }

        val unSelectTextView = when (index) {
            0 -> rootView.findViewById<TextView>(R.id.tv_right_title)
            1 -> rootView.findViewById<TextView>(R.id.tv_left_title)
            else -> null
        }

        // The textSize setter takes sp: the chosen tab gets 18sp in font_g1 and the other tab 16sp
        // in font_g3.
        selectTextView?.run {
            textSize = 18f
            setTextColor(
                    context.getColor(R.color.font_g1)
            )
        }
        unSelectTextView?.run {
            textSize = 16f
            setTextColor(
                    context.getColor(R.color.font_g3)
            )
        }

        // The index maps to the enum in the same order as the enum's own ordinals.
        when (index) {
            0 -> {
                onSelectListener?.invoke(Selection.All)
            }
            1 -> {
                onSelectListener?.invoke(Selection.OnlySelf)
            }
        }
    }

    fun setOnSelectListener(listener: (selectType: Selection) -> Unit) {
        onSelectListener = listener
    }

    // 0:全部，1：仅自己
    enum class Selection {
        All,
        OnlySelf
    }

}
