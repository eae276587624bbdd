// Stand-in for the JPush SDK (not served by the registry): only the members the app calls.
// A plain local push service: no network; the alias and a per-install registration id are kept in memory.
package cn.jpush.android.api

import android.content.Context
import android.util.Log

object JPushInterface {

    private const val TAG = "JPushInterface"
    private var debugMode = false
    private var registrationId: String? = null
    private var alias: String? = null

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        debugMode = debug
    }

    @JvmStatic
    fun init(context: Context) {
        if (registrationId == null) {
            registrationId = java.util.UUID.randomUUID().toString().replace("-", "").take(19)
        }
        if (debugMode) Log.d(TAG, "init, registrationId=$registrationId")
    }

    @JvmStatic
    fun getRegistrationID(context: Context?): String = registrationId ?: ""

    @JvmStatic
    fun setAlias(context: Context?, sequence: Int, alias: String?) {
        this.alias = alias
        if (debugMode) Log.d(TAG, "setAlias($sequence): $alias")
    }
}
