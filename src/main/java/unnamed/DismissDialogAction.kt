/*
 * Closes the given KAlertDialog by calling its dismiss method.
 */
package unnamed

import com.brasaza.gaia.core.extension.KAlertDialog

object DismissDialogAction {
    fun dismissDialog(dialog: KAlertDialog) {
        dialog.dismiss()
    }
}
