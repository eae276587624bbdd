/*
 * Inflates a title row into this view and lets callers set its text and a tap callback. setTitle
 * fills the TextView, routes its clicks to the stored listener and caps its width to the screen
 * width minus 135dp. The listener is read only at tap time, so it may be set before or after
 * setTitle.
 */
package com.brasaza.gaia.rescue.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.brasaza.gaia.R

/**
 * description ：下拉筛选
 */
class RescueListCustomPullDownTitle @JvmOverloads constructor(context: Context) :
        LinearLayout(context) {

    /**
     * With a non-null root, inflate attaches the layout's children to this view and returns the
     * root, so rootView is this same LinearLayout.
     */
    private val rootView = LayoutInflater.from(context)
            .inflate(R.layout.view_rescue_list_pull_down_title, this)

    /**
     * Stays null until setOnSelectListener runs; a tap before then does nothing.
     */
    private var onSelectListener: (() -> Unit)? = null

    @SuppressLint("CutPasteId")
    fun setTitle(title: String) {
        rootView.findViewById<TextView>(R.id.tv_pull_title).run {
            text = title
            setOnClickListener {
                onSelectListener?.invoke()
            }

            val wm: WindowManager =
                    this@RescueListCustomPullDownTitle.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            // Screen width is in pixels, and 135dp is converted with the display density and
            // truncated by toInt; for example 1080px at density 3 gives 1080 - 405 = 675px.
            val maxWidth = wm.defaultDisplay.width - TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    135f,
                    this@RescueListCustomPullDownTitle.context.resources.displayMetrics
            ).toInt()

            setMaxWidth(maxWidth)

        }
    }

    fun setOnSelectListener(listener: () -> Unit) {
        onSelectListener = listener
    }

}
