/*
 * Handles a tapped JPush notification. It relaunches the app when it is in the background, then
 * parses the notification's extra JSON into a MsgModel and posts it once on
 * MsgEventHolder.msgEvent. When ActivityStackManager reports a pending restore, it also opens
 * DorkingActivity from the current activity.
 */
package com.brasaza.gaia.core.msg

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.brasaza.gaia.DorkingActivity

import org.json.JSONException

import unnamed.ActivityStackManager
import unnamed.GsonHelper
import unnamed.MsgEventHolder
import unnamed.postEventOnceWithData

class JPushReceiver : BroadcastReceiver() {
    private val tag = JPushReceiver::class.java.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        // Every other broadcast action is ignored, so nothing below runs for it.
        if (intent.action != "cn.jpush.android.intent.NOTIFICATION_OPENED") {
            return
        }
        try {
            intent.extras?.let {
                // The relaunch happens before parsing, so it occurs even when the extra is absent
                // or is not valid JSON.
                if (ActivityStackManager.isInBackground) {
                    // 再判断应用是否处于移除后台的状态，如果是，则重新启动APP
                    val packageName = context.packageName
                    val intentStartApp = context.packageManager
                        .getLaunchIntentForPackage(packageName)
                    context.startActivity(intentStartApp)
                }
                it.getString("cn.jpush.android.EXTRA")?.let { it2 ->
                    kotlin.runCatching {
                        // runCatching turns any parse failure into null, which skips the posting,
                        // the restore check and the log.
                        GsonHelper.gson.fromJson(it2, MsgModel::class.java)
                    }
                        .getOrNull()
                        ?.let { it3 ->
                            MsgEventHolder.msgEvent.postEventOnceWithData(it3)
                            if (ActivityStackManager.instance
                                    .pendingRestore
                            ) {
                                val currentActivity: Activity? =
                                    ActivityStackManager.instance.currentActivity?.get()
                                // When no current activity is available, DorkingActivity is not
                                // started.
                                if (currentActivity != null) Intent(
                                    currentActivity,
                                    DorkingActivity::class.java
                                ).apply {
                                    currentActivity?.startActivity(this)
                                }
                            }
                            Log.d(tag, it2)
                        }
                }
            }
        } catch (e: JSONException) {
            Log.e(tag, "Get message extra JSON error!")
        }
    }
}
