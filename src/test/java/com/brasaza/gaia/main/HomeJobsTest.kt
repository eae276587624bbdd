/*
 * Checks the home workbench against the in-memory backend: badge counts from backend.pendingCount,
 * the permission toast for a group user, the data tab's web page and its JS bridge, and push
 * payloads routed through the welcome screen. A badge is found by walking up from an item's title
 * to the ancestor holding a tv_tips view. Pushes are simulated by starting the welcome screen with
 * a JSON payload in the JMessageExtra extra. Store switching is checked through the lastLoginOrgId
 * the backend keeps on the user.
 */
package com.brasaza.gaia.main

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.R
import com.brasaza.gaia.account.WelcomeActivity
import com.brasaza.gaia.account.tapInDialog
import com.brasaza.gaia.appointment.activity.AppointmentListActivity
import com.brasaza.gaia.arrivenotice.activity.ArriveNoticeListActivity
import backend.pendingCount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 19 to 21: the workbench with its badges and permissions, the data tab, and a push message opening its screen. */
class HomeJobsTest : GaiaTest() {

    private val store get() = backend.db.users["U001"]!!
    /** Badge name of the pending counts -> title of its workbench item. */
    private val badges = mapOf("bookingNum" to "预约单", "maintenanceNum" to "保养提醒", "arriveRemindNum" to "到店提醒",
        "accidentVehicleNum" to "事故车跟进", "collisionNum" to "碰撞线索", "unconfirmedSms" to "短信确认", "travelSubsidy" to "代步补贴",
        "subsidyRepair" to "维修补贴", "subsidyScratch" to "划痕补贴", "subsidyWindow" to "车窗膜补贴", "subsidyFix" to "助修补贴",
        "subsidyDiscount" to "优惠补贴")

    @Test
    fun workbenchItemOpensItsScreenAndShowsPendingCounts() {
        val main = home()
        // Zero counts are dropped, and at least one nonzero count must remain so the check below
        // tests something.
        val counts = backend.pendingCount(store).filterValues { it != "0" }
        assertTrue(counts.isNotEmpty())
        waitUntil("badges") {
            // Laid out on every try, so badges set after the screen opened are measured and found.
            layOut(main)
            counts.all { (code, n) -> badgeOf(main.window.decorView, badges.getValue(code)) == n }
        }
        tap(main, "预约单")
        follow(AppointmentListActivity::class.java)
    }

    @Test
    fun unauthorisedItemShowsTheNoPermissionToast() {
        // A group user's earlier login saved the organisation type the start reads.
        com.tencent.mmkv.MMKV.defaultMMKV().putString("MMKV_KEY_OF_LOGIN_USER_ORG_TYPE", "CORPORATION").commit()
        val main = home(backend.db.users["U002"]!!)
        tap(main, "客户录入")
        assertEquals("暂无该功能权限", lastToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun dataTabShowsTheWebReportWithoutToolbar() {
        val main = home() as MainActivity
        waitUntil("menu") { layOut(main); viewWithText(main.window.decorView, "预约单") != null }
        tap(main, "数据")
        val data = main.supportFragmentManager.fragments.first { it.isVisible }
        assertTrue(data is com.brasaza.gaia.main.fragments.DataFragment)
        assertEquals(View.GONE, main.findViewById<View>(R.id.view_toolbar).visibility)
        val web = data.requireView().findViewById<WebView>(R.id.web_view)
        assertEquals("https://web.example", shadowOf(web).lastLoadedUrl)
        // The page hides the home tabs through the JS bridge, then shows them again.
        val page = shadowOf(web).getJavascriptInterface("_dsbridge") as wendu.dsbridge.DWebView.Bridge
        // Hidden first and then shown, so each state is reached by a change.
        for (visible in listOf(false, true)) {
            page.call("setTabBar", """{"data":{"visible":$visible}}""")
            waitUntil("tabs visible: $visible") { main.findViewById<View>(R.id.tv_mine).isShown == visible }
        }
    }

    @Test
    fun pushOfTheCurrentStoreOpensItsList() {
        home()
        openPush("1001", "示例汽车一号店")
        follow(ArriveNoticeListActivity::class.java)
    }

    @Test
    fun pushOfAnotherStoreSwitchesStoreFirst() {
        home()
        openPush("1002", "示例汽车二号店")
        tapInDialog("你将切换至【示例汽车二号店】,确定离开当前组织吗?", "确定")
        follow(ArriveNoticeListActivity::class.java)
        // Accepting the switch makes the backend store 1002 as the user's last organisation.
        assertEquals("1002", store.lastLoginOrgId)
    }

    @Test
    fun refusedStoreSwitchShowsTheNoPermissionDialog() {
        home()
        openPush("1000", "示例汽车集团")
        tapInDialog("你将切换至【示例汽车集团】,确定离开当前组织吗?", "确定")
        tapInDialog("无权限切换至该机构", "确定")
        // The refused switch leaves the user on store 1001.
        assertEquals("1001", store.lastLoginOrgId)
    }

    /** The launcher as a notification tap starts it: the push payload in the JMessageExtra extra. */
    private fun openPush(storeId: String, storeName: String) {
        // storeName is the name the switch dialog quotes; storeId decides whether a switch is
        // needed.
        val json = """{"msg_id":"m1","n_title":"到店提醒","n_extras":{"type":"ARRIVE_REMIND","storeId":"$storeId",""" +
            """"storeName":"$storeName","userId":"${store.id}"}}"""
        open(WelcomeActivity::class.java, Intent(app, WelcomeActivity::class.java).putExtra("JMessageExtra", json))
    }

    /** The badge shown on the workbench item titled [title]. */
    private fun badgeOf(root: View, title: String): String? {
        var v: View? = viewWithText(root, title) ?: return null
        // findViewById also matches the view itself, so the walk stops at the title or the nearest
        // ancestor holding a tv_tips view; past the root v is null.
        while (v != null && v.findViewById<TextView>(R.id.tv_tips) == null) v = v.parent as? View
        // A hidden badge counts as none, so it gives null like a missing one.
        return v?.findViewById<TextView>(R.id.tv_tips)?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    }
}
