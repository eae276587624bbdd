package com.brasaza.gaia

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.GaiaBackend
import backend.User
import com.brasaza.gaia.account.WelcomeActivity
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import unnamed.ActivityStackManager
import org.robolectric.shadows.ShadowToast

/**
 * Runs the app as Android would under Robolectric, against the backend stand-in: GaiaApp, then the launcher
 * activity, following each activity that a screen starts.
 */
@RunWith(RobolectricTestRunner::class)
abstract class GaiaTest {
    lateinit var backend: GaiaBackend

    companion object {
        private var port = 0
    }
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        // A fresh server for each test, on the port of the first one: objects of the app that outlive a test
        // keep the base URL they read.
        backend = GaiaBackend.startForApp(port)
        port = backend.baseUrl.substringAfterLast(':').trimEnd('/').toInt()
    }

    /** Ends the test as the end of the app's process would: its dialogs, activity stack and Koin go. */
    @After
    fun stopAll() {
        ShadowDialog.getShownDialogs().forEach { if (it.isShowing) it.dismiss() }
        // Destroyed, so that the app's long-lived LiveData holders drop their observers.
        opened.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        ShadowLooper.idleMainLooper()
        ActivityStackManager.instance.activityStack.clear()
        ActivityStackManager.instance.currentActivity = null
        ActivityStackManager.instance.startedCount = 0
        stopKoin()
        backend.stop()
    }

    /**
     * Lets the main looper and the app's background calls run until [done] holds, or fails after 20 s (a library's
     * first use in the JVM is slow on a busy machine).
     */
    fun waitUntil(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Starts [cls] as the system would (optionally with [intent]) and brings it up to resumed. */
    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).also { opened += it }.setup().get()

    private val opened = ArrayList<ActivityController<*>>()

    /** Takes [below] off screen as the system does when a screen it opened covers it: paused and stopped. */
    fun cover(below: Activity) { opened.first { it.get() === below }.pause().stop() }

    /** Brings [below] back once the screen covering it has gone: restarted and resumed. */
    fun uncover(below: Activity) { opened.first { it.get() === below }.restart().resume(); waitUntil { true } }

    /** Waits for the next activity the app starts, checks its class and opens it. */
    fun <T : Activity> follow(cls: Class<T>): T {
        var next: Intent? = null
        waitUntil("start of ${cls.simpleName}") { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(cls.name, next!!.component!!.className)
        return open(cls, next)
    }

    /** A signed-in start: the ticket the server issued for [user] is saved, as after an earlier login. */
    fun startSignedIn(user: User): Activity {
        MMKV.defaultMMKV().putString("MMKV_KEY_OF_TICKET", backend.db.login(user)).commit()
        return open(WelcomeActivity::class.java)
    }

    /** The text of the latest toast, plain or in the app's own toast view. */
    fun lastToast(): String? = ShadowToast.getLatestToast()?.let { t ->
        @Suppress("DEPRECATION") val custom = t.view
        if (custom != null) texts(custom).firstOrNull() else ShadowToast.getTextOfLatestToast()?.toString()
    }

    /** Lays out [activity]'s window at a phone's size, so lists bind their rows. */
    fun layOut(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, 1080, root.measuredHeight.coerceAtLeast(1920))
    }

    /** The shown view whose text is [text], e.g. a workbench item's title or a button's label. */
    fun viewWithText(root: View, text: String): View? = when {
        !root.isShown -> null
        root is TextView && root.text?.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
        else -> null
    }

    /** Taps what shows [text] in [activity], as a user would: the view itself or its nearest clickable parent. */
    fun tap(activity: Activity, text: String) {
        var v: View? = null
        waitUntil("\"$text\" on screen") { layOut(activity); v = viewWithText(activity.window.decorView, text); v != null }
        while (v != null && !v!!.isClickable) v = v!!.parent as? View
        v!!.performClick()
        waitUntil { true }
    }

    /** Runs [action] while the server is down, then, with the server back, taps 刷新 on the error view [screen] shows. */
    fun retryAfterAnOutage(screen: Activity, action: () -> Unit) {
        backend.stop()
        action()
        waitFor(screen, "刷新")
        backend.start(port)
        tap(screen, "刷新")
    }

    /** A signed-in start that reaches the home screen. */
    fun home(user: User = backend.db.users["U001"]!!): Activity {
        startSignedIn(user)
        return follow(com.brasaza.gaia.main.MainActivity::class.java)
    }

    /** The texts a screen shows, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Tab page [page] of [activity]'s pager, once laid out (every tab's page is laid out beside the shown one). */
    fun pageView(activity: Activity, page: Int): View? {
        layOut(activity)
        fun pager(v: View): androidx.viewpager2.widget.ViewPager2? = v as? androidx.viewpager2.widget.ViewPager2
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { pager(g.getChildAt(it)) } }
        val pages = pager(activity.window.decorView)!!.getChildAt(0) as androidx.recyclerview.widget.RecyclerView
        return pages.findViewHolderForAdapterPosition(page)?.itemView
    }

    /** The texts of tab page [page] of [activity]'s pager, joined. */
    fun pageText(activity: Activity, page: Int): String = pageView(activity, page)?.let { texts(it).joinToString(" ") }.orEmpty()

    /** The texts [activity] shows, after a lay-out. */
    fun shown(activity: Activity): List<String> { layOut(activity); return texts(activity.window.decorView) }

    /** Waits until [activity] shows [text]; a failure names what it shows instead. */
    fun waitFor(activity: Activity, text: String) =
        try { waitUntil("\"$text\" shown") { text in shown(activity) } } catch (e: AssertionError) { throw AssertionError("${e.message} in ${shown(activity)}") }

    /** The dialog showing now, once there is one. */
    fun dialog(): Dialog {
        var d: Dialog? = null
        waitUntil("a dialog") { d = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }; d != null }
        return d!!
    }

    /** Taps what shows [text] in the showing dialog, laid out at a phone's width. */
    fun tapInDialog(text: String) {
        var v: View? = null
        waitUntil("\"$text\" in a dialog") {
            val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: return@waitUntil false
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            root.layout(0, 0, 1080, root.measuredHeight)
            v = viewWithText(root, text); v != null
        }
        while (!v!!.isClickable) v = v!!.parent as View
        v!!.performClick()
        waitUntil { true }
    }
}
