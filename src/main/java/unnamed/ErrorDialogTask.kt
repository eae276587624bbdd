package unnamed

import android.os.Handler
import com.brasaza.gaia.core.extension.KAlertDialog

/**
 * Runs on a worker thread and hands the UI work to the handler's looper.
 */
class ErrorDialogTask(private val handler: Handler, private val message: String?, private val error: Throwable?) : (() -> Unit) {
    override fun invoke() {
        showErrorDialog()
    }

    private fun showErrorDialog() {
        // Waits 250 ms off the main thread before posting.
        Thread.sleep(250)
        handler.post {
            val activity = ActivityStackManager.getInstance().getCurrentActivity()?.get()
            // With no current activity, a toast is shown instead.
            if (activity != null) {
                KAlertDialog.show(activity) {
                    setTitle("提示")
                    setMessage(message!!)
                    setPositiveText("确定")
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                }.onPositiveButtonClick {
                    it.dismiss()
                }
            } else {
                ToastHelper.show(valueOrFallback(error?.message, "网络异常"))
            }
        }
    }
}
