/*
 * Shows the same non-cancellable failure alert with one confirm button from either a Context or a
 * Fragment, and calls the optional onDismiss after the button dismisses it. The load-error
 * variants pass a LoadState.LoadError to the top-level showLoadErrorDialog functions, which choose
 * the message by error code or show nothing at all.
 */
package unnamed

import android.content.Context
import androidx.fragment.app.Fragment
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState

/**
 * 核销错误Dialog
 */
class CancelDialogs {
    companion object {
        /**
         * The Context overload has no default for onDismiss, so callers must pass it, even as
         * null.
         */
        fun showMessageDialog(context: Context, msg: String, onDismiss: (() -> Unit)?) {
            KAlertDialog.show(context) {
                title = "核销失败"
                message = msg
                positiveText = "确认"
                // With both cancel flags off, onDismiss is tied only to the confirm button's click
                // handler.
                cancelable = false
                canceledOnTouchOutside = false
            } onPositiveButtonClick {
                it.dismiss()
                onDismiss?.invoke()
            }
        }

        fun showMessageDialog(context: Fragment, msg: String, onDismiss: (() -> Unit)? = null) {
            KAlertDialog.show(context) {
                title = "核销失败"
                message = msg
                positiveText = "确认"
                cancelable = false
                canceledOnTouchOutside = false
            }?.onPositiveButtonClick {
                it.dismiss()
                onDismiss?.invoke()
            }
        }

        fun showLoadErrorDialog(context: Context, error: LoadState.LoadError, onDismiss: (() -> Unit)? = null) {
            // Putting error first resolves to the top-level function instead of this member, so
            // the call does not recurse.
            showLoadErrorDialog(error, context, onDismiss)
        }

        fun showLoadErrorDialog(context: Fragment, error: LoadState.LoadError, onDismiss: (() -> Unit)? = null) {
            showLoadErrorDialog(error, context, onDismiss)
        }
    }
}
