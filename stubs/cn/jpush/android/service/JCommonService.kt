// Stand-in for the JPush SDK (not served by the registry): only what the app uses.
// The app only subclasses it, so it is a plain Service that binds to nothing.
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class JCommonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
