package unnamed

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.brasaza.gaia.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

/**
 * Makes a text link drawn in the primary color with no underline, which runs an optional callback
 * on click and then reports the click to Sensors Data tracking.
 */
class ClickableLinkSpan(
    private val callback: (() -> Unit)?
) : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        val context = AppHelper.context
        // Without an application context, the color that super.updateDrawState set stays in place,
        // and only the underline is removed.
        if (context != null) {
            ds.color = context.getColor(R.color.primary_c1)
        }
        ds.isUnderlineText = false
    }
    
    @SensorsDataInstrumented
    override fun onClick(widget: View) {
        callback?.invoke()
        SensorsDataAutoTrackHelper.trackViewOnClick(widget)
    }
}
