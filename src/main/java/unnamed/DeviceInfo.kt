/*
 * Reads the app's version name from the package manager and the telephony device id; the device id
 * lookup is wrapped so any exception, such as a missing permission, yields null.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.TelephonyManager

object DeviceInfo {
    /**
     * 获取当前app版本名
     */
    fun Context.getVersionName(): String? {
        val packageName = this.packageName
        val packageInfo = this.packageManager.getPackageInfo(packageName, 0)
        return packageInfo?.versionName
    }

    /**
     * 获取deviceId
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun Context.getImei(): String? = runCatching {
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
    }.getOrNull()

    // Facades for callers that pass the receiver as the first argument.
    @JvmName("getVersionNameOf")
    fun getVersionName(context: Context) = context.getVersionName()
}
