/*
 * Turns a LoadState.LoadError into a failure alert. Code 10005 shows nothing. Code 10002 replaces
 * the text with a fixed no-permission message. Any other code shows the exception's message. Each
 * public function forwards to the private overload for its host type.
 */
package unnamed

import android.content.Context
import androidx.fragment.app.Fragment
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState

fun showLoadErrorDialog(error: LoadState.LoadError, context: Context, onDismiss: (() -> Unit)?) {
    showErrorDialog(error, context, onDismiss)
}

fun showLoadErrorDialog(error: LoadState.LoadError, fragment: Fragment, onDismiss: (() -> Unit)?) {
    showErrorDialog(error, fragment, onDismiss)
}

private fun showErrorDialog(error: LoadState.LoadError, context: Context, onDismiss: (() -> Unit)?) {
    // 错误码10005时不弹窗
    if (error.code != 10005) {
        // A missing exception or a null message gives an empty dialog body.
        var errorMsg = error.exception?.message ?: ""
        // 10002：无核销权限
        if (error.code == 10002) {
            errorMsg = "无核销权限，请联系管理员"
        }

        KAlertDialog.show(context) {
            title = "核销失败"
            message = errorMsg
            positiveText = "确认"
            cancelable = false
            canceledOnTouchOutside = false
        } onPositiveButtonClick {
            it.dismiss()
            onDismiss?.invoke()
        }
    }
}

private fun showErrorDialog(error: LoadState.LoadError, fragment: Fragment, onDismiss: (() -> Unit)?) {
    // 错误码10005时不弹窗
    if (error.code != 10005) {
        var errorMsg = error.exception?.message ?: ""
        // 10002：无核销权限
        if (error.code == 10002) {
            errorMsg = "无核销权限，请联系管理员"
        }

        // When the fragment-based show returns null, the safe call skips the handler, and
        // onDismiss never fires.
        KAlertDialog.show(fragment) {
            title = "核销失败"
            message = errorMsg
            positiveText = "确认"
            cancelable = false
            canceledOnTouchOutside = false
        }?.onPositiveButtonClick {
            it.dismiss()
            onDismiss?.invoke()
        }
    }
}
