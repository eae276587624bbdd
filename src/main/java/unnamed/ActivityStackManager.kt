/*
 * Tracks the app's activities through one set of Application lifecycle callbacks, installed on the
 * shared instance by registerCallbacks. Created activities join activityStack and leave it when
 * destroyed, and each resume updates currentActivity. startedCount and pendingRestore together
 * detect a return to the foreground after every activity was stopped, and stateLiveData.postOnce()
 * is called on that start. exitApp finishes everything and ends the process.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.MutableLiveData
import java.lang.ref.WeakReference
import java.util.Collections
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Activity Manager
 */
class ActivityStackManager private constructor() {


    companion object {
        /**
         * Created eagerly with the companion, so every caller shares one tracker.
         */
        val instance: ActivityStackManager = ActivityStackManager()
        var isInBackground = true
    }

    /**
     * get current activity instance
     */
    var currentActivity: WeakReference<Activity>? = null

    /**
     * Activities that are started and not yet stopped; reaching zero means no activity is visible.
     */
    var startedCount = 0

    var pendingRestore = false

    /**
     * Evaluated once on first use; if AppHelper.context is null at that moment, the null is kept
     * for good.
     */
    private val inputMethodLazy = lazy {
        AppHelper.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    }

    private val inputMethodFieldName = "mLastSrvView"

    private val inputMethodManager: InputMethodManager?
        get() = inputMethodLazy.value

    val stateLiveData = MutableLiveData<Boolean>()

    val activityStack: MutableList<Activity?> = Collections.synchronizedList(ArrayList<Activity?>())

    private val callbacksLazy = lazy {
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activityStack.add(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                activity?.let {
                    startedCount++
                    if(pendingRestore) {
                        stateLiveData.postOnce()
                        pendingRestore = false
                    }
                }
            }

            override fun onActivityResumed(activity: Activity) {
                activity?.let {
                    // Held weakly so a finished activity can still be collected; get() may then
                    // return null.
                    currentActivity = WeakReference(activity)
                }
            }

            override fun onActivityPaused(activity: Activity) { }

            override fun onActivityStopped(activity: Activity) {
                activity?.let {
                    // Moving from A to B starts B before A stops, so the count goes 1, 2, 1 and
                    // never hits zero. Only leaving every screen, such as by pressing Home, drops
                    // it to 0 and arms pendingRestore for the next start.
                    startedCount--
                    if(startedCount == 0) {
                        pendingRestore = true
                    }
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }

            override fun onActivityDestroyed(activity: Activity) {
                activityStack.remove(activity)
                // Once no activity is left, a later start posts nothing and the app counts as in
                // the background.
                if(activityStack.size == 0) {
                    pendingRestore = false
                    isInBackground = true
                }
                // Runs after every destroy, not only the last one.
                clearInputMethodField()
            }
        }
    }

    private val lifecycleCallbacks: Application.ActivityLifecycleCallbacks
        get() = callbacksLazy.value

    fun registerCallbacks(application: Application) {
        // The same lazy callbacks object is removed first, so calling this more than once never
        // registers it twice.
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }


    /**
     * exit app
     */
    fun exitApp() {
        // A synchronizedList must be iterated while holding its own lock.
        synchronized(activityStack) {
            for (activity in activityStack) {
                activity?.finish()
            }
            // finish() only asks for the activity to end, so the list is emptied here instead of
            // waiting for each onActivityDestroyed.
            activityStack.clear()
        }

        isInBackground = true

        // Blocks the calling thread for 200 ms before the process ends.
        runBlocking {
            delay(200);
            System.exit(0)
        }
    }

    private fun clearInputMethodField() {
        // getDeclaredField below looks only at the runtime class itself, not at its superclasses,
        // so a field declared higher up counts as absent.
        try {
            // clean mLastSrvView
            inputMethodManager?.let {
                // Sets the field named by inputMethodFieldName to null through reflection; any
                // failure, such as the field being absent, is swallowed.
                it::class.java.getDeclaredField(inputMethodFieldName).run {
                    isAccessible = true
                    set(inputMethodManager, null)
                }
            }
        } catch (e: Throwable) {
            // ignored
        }
    }
}
