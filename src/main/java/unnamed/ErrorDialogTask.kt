/*
 * A function object that shows an error in a non-cancelable alert on the current activity, or as a
 * toast when no activity is tracked.
 */
package unnamed

import android.os.Handler
import com.brasaza.gaia.core.extension.KAlertDialog
import unnamed.StringUtils.valueOrFallback

class ErrorDialogTask(private val handler: Handler, private val message: String?, private val error: Throwable?) : (() -> Unit) {
    override fun invoke() {
        showErrorDialog()
    }

    private fun showErrorDialog() {
        // This pause blocks the calling thread, which is why ErrorHandler starts the task on its
        // own thread rather than the main one.
        Thread.sleep(250)
        handler.post {
            val activity = ActivityStackManager.instance.currentActivity?.get()
            if (activity != null) {
                KAlertDialog.show(activity) {
                    title = "提示"
                    this.message = this@ErrorDialogTask.message!!
                    positiveText = "确定"
                    cancelable = false
                    canceledOnTouchOutside = false
                }.onPositiveButtonClick {
                    it.dismiss()
                }
            } else {
                ToastHelper.show(valueOrFallback(error?.message, "网络异常"))
            }
        }
    }
}
