/*
 * When permissions are denied, shows a dialog that lists a description for each denied permission
 * known to PermissionMessages. Its positive button opens this app's page in system settings. The
 * description table is built lazily on first access.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brasaza.gaia.core.extension.KAlertDialog
import com.yanzhenjie.permission.Action

/**
 * 权限不足
 */
class PermissionDeniedAction(private val context: Context) : Action<List<String>> {
    override fun onAction(data: List<String>) {
        showDeniedDialog(data)
    }


    fun showDeniedDialog(permissions: List<String>) {

        val sb = StringBuilder()
        // A permission with no entry still adds a newline, so it shows up as a blank line in the
        // list.
        permissions.forEach { key ->
            if (PermissionMessages.messages.containsKey(key)) {
                sb.append(PermissionMessages.messages[key])
            }
            sb.append("\n")
        }

        KAlertDialog.show(context) {
            title = "权限申请"
            message = "应用需要以下权限才能正常使用:\n\n${sb.toString()}\n"
            positiveText = "去设置"
        }.onPositiveButtonClick {
            val cxt = context.applicationContext
            // The package: URI with this app's package name selects this app's details page in
            // system settings.
            val packageURI = Uri.parse("package:" + cxt.packageName)
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
            context.startActivity(intent)
            it.dismiss()
        }
    }
}

object PermissionMessages {
    /**
     * Keyed by the full Android permission string as it arrives in the denied list.
     */
    val messages: HashMap<String, String> by lazy {
        hashMapOf(
            "android.permission.ACCESS_FINE_LOCATION" to "获取精确位置",
            "android.permission.ACCESS_COARSE_LOCATION" to "获取粗略位置",
            "android.permission.ACCESS_BACKGROUND_LOCATION" to "始终允许应用获取位置信息",
            "android.permission.CALL_PHONE" to "始终允许应用拨打电话",
            "android.permission.READ_EXTERNAL_STORAGE" to "允许应用读取存储文件",
            "android.permission.WRITE_EXTERNAL_STORAGE" to "允许应用写入存储文件",
            "android.permission.CAMERA" to "允许应用使用相机"
        )
    }
}
