/*
 * Cancel-button listener that dismisses the list wheel dialog, but only if more than
 * debounceMillis have passed since the last accepted click. lastClickTime starts from the value
 * given at construction and is then updated by this instance alone. Every click is still reported
 * to tracking.
 */
package unnamed

import android.view.View

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class DebounceCancelListener(
    private val debounceMillis: Long,
    private var lastClickTime: Long,
    private val picker: ListWheelDialog
): View.OnClickListener {
    @SensorsDataInstrumented
    override fun onClick(v: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime > debounceMillis) {
            lastClickTime = currentTime
            picker.dismiss()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}
