// Stand-in for the JPush SDK (not served by the registry): only what the app uses.
// The app only subclasses it, so it is a plain BroadcastReceiver that ignores what it receives.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class JPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
