/*
 * Confirm-button listener with the same time window as the cancel listener. On an accepted click
 * it first reports the dialog's selected index and its selected item to onSelected, then dismisses
 * the dialog. The selected item is cast to String, which holds for dialogs built from
 * List<String>. Every click, accepted or not, is reported to tracking.
 */
package unnamed

import android.view.View

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

class DebounceConfirmListener(
    private val debounceMillis: Long,
    private var lastClickTime: Long,
    private val onSelected: (index: Int, text: String) -> Unit,
    private val picker: ListWheelDialog,
) : View.OnClickListener {
    @SensorsDataInstrumented
    override fun onClick(v: View) {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastClickTime > debounceMillis) {
            lastClickTime = currentTime
            onSelected(picker.getSelectedIndex(), picker.getSelectedItem() as String)
            picker.dismiss()
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}
