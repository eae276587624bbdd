package com.brasaza.gaia.core.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.brasaza.gaia.R

/**
 * Small white-on-red tips text, used in the toolbar.
 */
class RedTipsTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {
    init {
        setBackgroundResource(R.drawable.bg_red_tips)
        setTextColor(0xFFFFFFFF.toInt())
    }
}
