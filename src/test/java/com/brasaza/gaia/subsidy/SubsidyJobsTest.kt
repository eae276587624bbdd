package com.brasaza.gaia.subsidy

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.SubsidyApplication
import backend.subsidy
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.pickPhoto
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.msg.MsgModel
import com.brasaza.gaia.discount_subsidy.activity.DiscountSubsidyApplyActivity
import com.brasaza.gaia.discount_subsidy.activity.DiscountSubsidyDetailActivity
import com.brasaza.gaia.discount_subsidy.activity.DiscountSubsidyListActivity
import com.brasaza.gaia.discount_subsidy.activity.DiscountSubsidySearchListActivity
import com.brasaza.gaia.fix_subsidy.activity.FixSubsidyApplyActivity
import com.brasaza.gaia.fix_subsidy.activity.FixSubsidyDetailActivity
import com.brasaza.gaia.fix_subsidy.activity.FixSubsidyListActivity
import com.brasaza.gaia.fix_subsidy.activity.FixSubsidySearchListActivity
import com.brasaza.gaia.repair_subsidy.activity.RepairSubsidyApplyActivity
import com.brasaza.gaia.repair_subsidy.activity.RepairSubsidyDetailActivity
import com.brasaza.gaia.repair_subsidy.activity.RepairSubsidyListActivity
import com.brasaza.gaia.repair_subsidy.activity.RepairSubsidySearchListActivity
import com.brasaza.gaia.rescue.widget.RescueCommonItemView
import com.brasaza.gaia.scratch_subsidy.activity.ScratchSubsidyApplyActivity
import com.brasaza.gaia.scratch_subsidy.activity.ScratchSubsidyDetailActivity
import com.brasaza.gaia.scratch_subsidy.activity.ScratchSubsidyListActivity
import com.brasaza.gaia.scratch_subsidy.activity.ScratchSubsidySearchListActivity
import com.brasaza.gaia.step_subsidy.activity.StepSubsidyApplyActivity
import com.brasaza.gaia.step_subsidy.activity.StepSubsidyDetailActivity
import com.brasaza.gaia.step_subsidy.activity.StepSubsidyListActivity
import com.brasaza.gaia.step_subsidy.activity.StepSubsidySearchActivity
import com.brasaza.gaia.window_subsidy.activity.WindowSubsidyApplyActivity
import com.brasaza.gaia.window_subsidy.activity.WindowSubsidyDetailActivity
import com.brasaza.gaia.window_subsidy.activity.WindowSubsidyListActivity
import com.brasaza.gaia.window_subsidy.activity.WindowSubsidySearchActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import unnamed.MsgEventHolder
import java.util.concurrent.TimeUnit

/**
 * Jobs 99 to 116: for each of the six subsidy kinds, browse the applications by audit-status tab and search them,
 * view one (from the list and from a push message), and submit its repair materials again from the list.
 * Seed of store 1001, per kind: 周一 and 吴二 (to apply; 吴二 already sent materials and was sent back), 郑三 (to
 * audit), 冯四 (to settle), 陈五 (settled), 褚六 (rejected).
 */
class SubsidyJobsTest : GaiaTest() {

    private class Kind(
        val kind: String, val title: String, val list: Class<out Activity>, val search: Class<out Activity>,
        val detail: Class<out Activity>, val apply: Class<out Activity>, val push: String,
    )

    private val travel = Kind("travel", "代步补贴", StepSubsidyListActivity::class.java, StepSubsidySearchActivity::class.java,
        StepSubsidyDetailActivity::class.java, StepSubsidyApplyActivity::class.java, "SUBSIDY")
    private val repair = Kind("repair", "维修补贴", RepairSubsidyListActivity::class.java, RepairSubsidySearchListActivity::class.java,
        RepairSubsidyDetailActivity::class.java, RepairSubsidyApplyActivity::class.java, "SUBSIDY_REPAIR")
    private val scratch = Kind("scratch", "划痕补贴", ScratchSubsidyListActivity::class.java, ScratchSubsidySearchListActivity::class.java,
        ScratchSubsidyDetailActivity::class.java, ScratchSubsidyApplyActivity::class.java, "GCWY")
    private val window = Kind("window", "车窗膜补贴", WindowSubsidyListActivity::class.java, WindowSubsidySearchActivity::class.java,
        WindowSubsidyDetailActivity::class.java, WindowSubsidyApplyActivity::class.java, "CCWY")
    private val fix = Kind("fix", "助修补贴", FixSubsidyListActivity::class.java, FixSubsidySearchListActivity::class.java,
        FixSubsidyDetailActivity::class.java, FixSubsidyApplyActivity::class.java, "SXX")
    private val discount = Kind("discount", "优惠补贴", DiscountSubsidyListActivity::class.java, DiscountSubsidySearchListActivity::class.java,
        DiscountSubsidyDetailActivity::class.java, DiscountSubsidyApplyActivity::class.java, "ZJWY")

    @Test fun job099BrowseAndSearchTravel() = browseAndSearch(travel)
    @Test fun job100ViewTravel() = view(travel)
    @Test fun job101ResubmitTravel() = resubmit(travel)
    @Test fun job102BrowseAndSearchRepair() = browseAndSearch(repair)
    @Test fun job103ViewRepair() = view(repair)
    @Test fun job104ResubmitRepair() = resubmit(repair)
    @Test fun job105BrowseAndSearchScratch() = browseAndSearch(scratch)
    @Test fun job106ViewScratch() = view(scratch)
    @Test fun job107ResubmitScratch() = resubmit(scratch)
    @Test fun job108BrowseAndSearchWindow() = browseAndSearch(window)
    @Test fun job109ViewWindow() = view(window)
    @Test fun job110ResubmitWindow() = resubmit(window)
    @Test fun job111BrowseAndSearchFix() = browseAndSearch(fix)
    @Test fun job112ViewFix() = view(fix)
    @Test fun job113ResubmitFix() = resubmit(fix)
    @Test fun job114BrowseAndSearchDiscount() = browseAndSearch(discount)
    @Test fun job115ViewDiscount() = view(discount)
    @Test fun job116ResubmitDiscount() = resubmit(discount)

    @Test fun failedSearchIsRetriedTravel() = retrySearch(travel)
    @Test fun failedSearchIsRetriedRepair() = retrySearch(repair)
    @Test fun failedSearchIsRetriedScratch() = retrySearch(scratch)
    @Test fun failedSearchIsRetriedWindow() = retrySearch(window)
    @Test fun failedSearchIsRetriedFix() = retrySearch(fix)
    @Test fun failedSearchIsRetriedDiscount() = retrySearch(discount)

    /** 周一 sends materials for the first time: the certificate is picked through the album and uploaded first. */
    @Test fun job116SubmitDiscountWithAPhoto() {
        val list = openList(discount)
        val toApply = app(discount, "周一")
        waitUntil("rows") { "周一" in shownText(list) }
        viewWithText(rowOf(list, "周一")!!, "提交维修资料")!!.performClick()
        val apply = follow(discount.apply)
        pickPhoto { layOut(apply); apply.findViewById<RecyclerView>(R.id.recycler_amount_view).let { it.getChildAt(it.childCount - 1).performClick() } }
        apply.findViewById<RescueCommonItemView>(R.id.item_amount).contentET.setText("999.00")
        tap(apply, "提交")
        waitUntil("sent for audit") { toApply.status == "BIZ_TO_AUDIT" }
        assertEquals("999.00", toApply.repairAmount)
        val photo = toApply.repairCertificate.single()
        assertTrue("$photo not among ${backend.objects.keys}", photo in backend.objects)
    }

    /** The application of [kind] in store 1001 whose owner is [owner]. */
    private fun app(kind: Kind, owner: String): SubsidyApplication =
        backend.subsidy.applications.first { it.kind == kind.kind && it.orgId == "1001" && it.vehicleOwnerName == owner }

    /** Workbench item -> list: the tabs count the store's applications per status and the first tab lists the ones to apply. */
    private fun openList(kind: Kind): Activity {
        tap(home(), kind.title)
        return follow(kind.list)
    }

    private fun browseAndSearch(kind: Kind) {
        val list = openList(kind)
        val tabs = list.window.decorView.findAll<TabLayout>().first()
        waitUntil("tab counts") { (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() } == listOf("待申请 2", "待审核 1", "待结算 1", "已结算 1") }
        waitUntil("rows to apply") { pageText(list, 0).let { "周一" in it && "吴二" in it && "郑三" !in it } }

        // The search box opens the search screen, which lists what matches the typed owner, plate or VIN.
        list.findViewById<View>(R.id.toolbar_edt_search).performClick()
        val search = follow(kind.search)
        val edit = search.findViewById<EditText>(R.id.toolbar_edt_search)
        edit.setText(app(kind, "郑三").plateNumber)
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil("search result") { shownText(search).let { "郑三" in it && "周一" !in it && "吴二" !in it } }
    }

    /** A search sent while the network is down fails; the error view's 刷新 sends it again. */
    private fun retrySearch(kind: Kind) {
        val list = openList(kind)
        list.findViewById<View>(R.id.toolbar_edt_search).performClick()
        val search = follow(kind.search)
        val edit = search.findViewById<EditText>(R.id.toolbar_edt_search)
        retryAfterAnOutage(search) {
            edit.setText(app(kind, "郑三").plateNumber)
            edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        waitUntil("search result") { "郑三" in shownText(search) }
    }

    private fun view(kind: Kind) {
        val home = home()
        // A push message about an application opens its detail through BaseActivity.
        val audit = app(kind, "郑三")
        home.runOnUiThread { MsgEventHolder.msgEvent.value = BaseActivity.Notices(MsgModel(sourceId = audit.id, type = kind.push), true) }
        val pushed = follow(kind.detail)
        waitUntil("detail of the pushed application") { layOut(pushed); shows(pushed, audit) }

        // From the list, tapping an application opens its detail.
        tap(home, kind.title)
        val list = follow(kind.list)
        val first = app(kind, "周一")
        tap(list, first.plateNumber)
        val detail = follow(kind.detail)
        waitUntil("detail from the list") { layOut(detail); shows(detail, first) }
    }

    /**
     * 吴二's materials were sent back: after a look at the 已结算 tab, the detail's button opens them again; a new
     * amount is sent for audit, the detail shows it on coming back, and so does the list, where the row has left 待申请.
     * Each screen is covered by the one it opens, as on a phone.
     */
    private fun resubmit(kind: Kind) {
        val list = openList(kind)
        val sentBack = app(kind, "吴二")
        waitUntil("rows") { "吴二" in shownText(list) }
        val pager = list.window.decorView.findAll<ViewPager2>().first()
        for ((tab, page) in listOf("已结算 1" to 3, "待申请 2" to 0)) {
            tap(list, tab)
            pager.setCurrentItem(page, false)  // where the tab's smooth scroll, left unfinished by Robolectric, ends
        }
        tap(list, sentBack.plateNumber)
        val detail = follow(kind.detail).also { cover(list) }
        tap(detail, "提交维修资料")
        val apply = follow(kind.apply).also { cover(detail) }
        val amount = apply.findViewById<RescueCommonItemView>(R.id.item_amount)
        waitUntil("materials loaded") { amount.content.isNotEmpty() }
        amount.contentET.setText("1888.00")
        tap(apply, "提交")
        waitUntil("sent for audit") { sentBack.status == "BIZ_TO_AUDIT" }
        assertEquals("1888.00", sentBack.repairAmount)
        assertEquals(listOf("subsidy/${sentBack.id}/certificate-1.jpg"), sentBack.repairCertificate)
        assertEquals(null, sentBack.rejectReason)
        waitUntil("success toast") { lastToast() == "提交成功" }
        waitUntil("materials screen closed") { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); apply.isFinishing }
        uncover(detail)
        waitFor(detail, "编辑维修资料")
        detail.finish()
        uncover(list)
        waitUntil("row gone from 待申请") { pageText(list, 0).let { "周一" in it && "吴二" !in it } && "待申请 1" in shownText(list) }
    }

    private fun shows(activity: Activity, a: SubsidyApplication) =
        texts(activity.window.decorView).any { a.vin in it || a.plateNumber in it }

    /** The texts the screen shows, joined. */
    private fun shownText(activity: Activity): String { layOut(activity); return texts(activity.window.decorView).joinToString(" ") }

    /** The list row that shows [text]. */
    private fun rowOf(activity: Activity, text: String): View? {
        var v: View? = activity.window.decorView.findAll<android.widget.TextView>().firstOrNull { it.isShown && text in it.text.toString() }
        while (v != null && v.parent !is RecyclerView) v = v.parent as? View
        return v
    }

    private inline fun <reified T : View> View.findAll(): List<T> = findAll(this, T::class.java)

    private fun <T : View> findAll(v: View, cls: Class<T>): List<T> = when {
        cls.isInstance(v) -> listOf(cls.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { findAll(v.getChildAt(it), cls) }
        else -> emptyList()
    }
}
