/*
 * A ready-made DialogFragment: onCreateDialog builds an AlertDialog whose message lists the
 * package name, the versionName and the OS release with its API level.
 */
package unnamed

import android.app.AlertDialog
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Dialog of the debug tools: shows the app's package, version and the system version.
 */
abstract class BaseDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val message = "${ctx.packageName}\nversion ${info.versionName}\nAndroid ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        // The positive button has no listener, so tapping it only dismisses the dialog; a null
        // versionName prints as "null".
        return AlertDialog.Builder(ctx)
            .setTitle("调试工具")
            .setMessage(message)
            .setPositiveButton("确定", null)
            .create()
    }
}
