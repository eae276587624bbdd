// Stand-in for the Xiaomi push SDK (not served by the registry): only the members the app calls.
// A plain stand-in with no network: no device is registered, so there is no registration id.
package com.xiaomi.mipush.sdk

import android.content.Context

object MiPushClient {
    @JvmStatic
    fun getRegId(context: Context?): String? = null
}
