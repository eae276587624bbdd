/*
 * Shows the given dialog once, on the first FragmentActivity that resumes after launch. launch
 * registers a lifecycle callback that ignores resumes of other activities. On the first match, the
 * callback unregisters itself and then shows the dialog with the DebugTools tag.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Debug tools: once launched, the dialog is shown on the first screen that comes to the front.
 */
class DebugToolsLauncher private constructor(
    private val application: Application,
    private val dialog: BaseDialog
) {

    fun launch() {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                val fragmentActivity = activity as? FragmentActivity ?: return
                // Unregistered before showing, so later resumes never show the dialog again; each
                // launch call registers a fresh callback.
                application.unregisterActivityLifecycleCallbacks(this)
                // isAdded guards against showing a fragment that is already attached.
                if (!dialog.isAdded) dialog.show(fragmentActivity.supportFragmentManager, TAG)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private const val TAG = "DebugTools"

        fun create(application: Application, dialog: BaseDialog): DebugToolsLauncher =
            DebugToolsLauncher(application, dialog)
    }
}
