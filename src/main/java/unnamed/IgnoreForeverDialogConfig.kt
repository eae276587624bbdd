/*
 * Sets title, message and confirm/cancel button texts on a KAlertDialog builder for permanently
 * ignoring maintenance reminders.
 */
package unnamed

import com.brasaza.gaia.core.extension.KAlertDialog

object IgnoreForeverDialogConfig {
    fun configure(builder: KAlertDialog.Builder) {
        builder.title = "确认忽略永久"
        builder.message = "忽略永久后，该车辆不再进行产生保养提醒线索。你确定要忽略永久吗？"
        builder.positiveText = "确定"
        builder.negativeText = "取消"
    }
}
