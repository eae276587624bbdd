/*
 * Caps a ScrollView's height at 150dp. The pixel value is derived from the display density of the
 * Activity found by unwrapping the stored Context. On each measure pass, the incoming height spec
 * is replaced by an AT_MOST spec of that size before the normal ScrollView measurement runs.
 */
package com.brasaza.gaia.core.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.widget.ScrollView

class KUpdateAlertScrollView : ScrollView {
    private var context: Context? = null
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setContext(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setContext(context)
    }

    private fun setContext(mContext: Context) {
        this.context = mContext
    }

    /**
     * The parent's height constraint is discarded, not combined. At density 3.0 the spec becomes
     * AT_MOST 450px, so content can be shorter but never taller.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        try {
            val activity = findActivity(context)
            val defaultDisplay = activity?.windowManager?.defaultDisplay
            val displayMetrics = DisplayMetrics()
            defaultDisplay?.getMetrics(displayMetrics)
            //限制scroll高度不超过150dp
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((150 * displayMetrics.density).toInt(), View.MeasureSpec.AT_MOST)
        } catch (e: Exception) {
            // On any exception the original heightMeasureSpec is passed through unchanged.
            e.printStackTrace()
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun findActivity(context: Context?): Activity? {
        // Recurses through ContextWrapper.baseContext until an Activity is found. It returns null
        // for a null context or a non-wrapper, non-Activity context.
        return if (context == null) null else if (context is Activity) context else if (context is ContextWrapper) findActivity(context.baseContext) else null
    }
}
