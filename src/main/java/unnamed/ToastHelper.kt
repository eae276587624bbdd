/*
 * Shows a message through ToastUtils with a custom normal-style view, which is inflated on first
 * use and reused afterwards. show may be called from any thread: off the main looper, it posts the
 * same work through AppHelper.handler.
 */
package unnamed

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import com.hjq.toast.ToastUtils
import com.brasaza.gaia.R

object ToastHelper {
    /**
     * Toast 视图延迟加载
     */
    private val normalToastView: Lazy<View> = lazy {
        // Inflating with a null parent means the root layout parameters in the XML are not
        // applied.
        LayoutInflater.from(AppHelper.context)
            .inflate(R.layout.view_toast_normal, null)
    }
    private val errorToastView: Lazy<View> = lazy {
        LayoutInflater.from(AppHelper.context)
            .inflate(R.layout.view_toast_error, null)
    }
    private val successToastView: Lazy<View> = lazy {
        LayoutInflater.from(AppHelper.context)
            .inflate(R.layout.view_toast_success, null)
    }

    private fun showToast(msg: String?) {
        // Null, blank and "null" in any letter case are dropped without showing anything.
        if (msg.isNullOrBlank() || msg.lowercase() == "null") return
        if (msg.length > 200) {
            // Messages longer than 200 characters are cut to their first 200.
            ToastUtils.show(msg.subSequence(0, 200))
        } else {
            ToastUtils.show(msg)
        }
    }

    fun show(msg: String?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ToastUtils.setView(getNormalToastView())
            showToast(msg)
        } else {
            AppHelper.handler.post {
                ToastUtils.setView(getNormalToastView())
                showToast(msg)
            }
        }
    }

    private fun getNormalToastView(): View {
        return normalToastView.value
    }
}
