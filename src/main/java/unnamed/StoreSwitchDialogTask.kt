/*
 * Shows the store-switch error in a non-cancelable alert on the current activity, or a toast when
 * none is tracked; with forceLogout, confirming the alert opens the login screen and closes the
 * other tracked activities.
 */
package unnamed

import android.content.Intent
import android.os.Handler
import com.brasaza.gaia.account.LoginActivity
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import unnamed.StringUtils.valueOrFallback

class StoreSwitchDialogTask(private val handler: Handler, private val message: String?, private val forceLogout:Boolean, private val error: Throwable?) : (() -> Unit) {
    override fun invoke() {
        showStoreSwitchDialog()
    }

    private fun showStoreSwitchDialog() {
        Thread.sleep(250)
        handler.post {
            val activity = ActivityStackManager.instance.currentActivity?.get()
            if (activity != null) {
                KAlertDialog.show(activity) {
                    title = "提示"
                    this.message = message!!
                    positiveText = "好的"
                    cancelable = false
                    canceledOnTouchOutside = false
                }.onPositiveButtonClick {
                    if (forceLogout) {
                        // The login screen is launched only when the current activity is a
                        // BaseActivity; otherwise this step is skipped, though the stack sweep
                        // below still runs.
                        ActivityStackManager.instance.currentActivity?.get().let {
                            (it as? BaseActivity)
                        }?.run {
                            startActivity(Intent(this, LoginActivity::class.java))
                            finish()
                        }
                        // Activities whose class is LoginActivity are kept, so a login screen
                        // already on the stack survives the sweep.
                        ActivityStackManager.instance.activityStack?.forEach {
                            if (it?.javaClass != LoginActivity::class.java) {
                                it?.finish()
                            }
                        }
                    }
                    it.dismiss()
                }
            } else {
                ToastHelper.show(valueOrFallback(error?.message, "网络异常"))
            }
        }
    }
}
