/*
 * Drives the missed-collision report screens from the workbench under Robolectric. It covers
 * listing reports by tab with counts, searching, filing a new report with a photo, viewing a
 * rejected report and resubmitting it. Tests read and seed backend.rescue.omissions directly, so
 * each assertion checks what the app's requests stored. The row and type extensions reach a
 * CommonItemView form row by id and write into its inner EditText. reportList() and openReport()
 * bring each test to the list, or to one report, along the taps the app expects.
 */
package com.brasaza.gaia.rescue

import android.app.Activity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import backend.rescue
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.pickPhoto
import com.brasaza.gaia.R
import com.brasaza.gaia.core.widget.CommonItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Jobs 71 to 74: the missed-collision reports, from the workbench. The screen is as wide as [layOut] lays windows out
 * (1080 px), so the tab pager scrolls by the width it is shown at.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class RescueJobs2Test : GaiaTest() {

    /**
     * A getter, so every read sees the backend's current list; 360dp at xxhdpi's factor of 3 gives
     * the 1080 px width the class comment relies on.
     */
    private val omissions get() = backend.rescue.omissions
    /**
     * Reports are found by the ownerName field; first throws when no report has that owner.
     */
    private fun omission(owner: String) = omissions.first { it.fields["ownerName"] == owner }

    private fun Activity.row(id: Int) = findViewById<CommonItemView>(id)
    private fun CommonItemView.type(text: String) = findViewById<EditText>(R.id.et_content).setText(text)

    /** The report list, reached from the workbench. */
    private fun reportList(): RescueOmitReportListActivity {
        tap(home(), "漏报线索")
        // Waiting for a known owner means the list has loaded before any tab is tapped.
        return follow(RescueOmitReportListActivity::class.java).also { waitFor(it, "陈一") }
    }

    /** Opens [owner]'s report from the list's [tab]. */
    private fun openReport(list: RescueOmitReportListActivity, tab: String, owner: String): RescueOmitDetailActivity {
        tap(list, tab)
        tap(list, owner)
        return follow(RescueOmitDetailActivity::class.java)
    }

    @Test
    fun reportsListByTabWithCountsAndSearch() {
        val list = reportList()
        val seen = shown(list)
        // Tab labels join a name and a count, such as one report awaiting audit; on failure the
        // message prints every text seen.
        assertTrue(seen.toString(), "待审核 1" in seen && "已驳回 1" in seen && "评定结果 1" in seen)
        assertFalse("陈四" in seen)  // the other store's report
        tap(list, "评定结果 1")
        // pageText(list, 2) reads only the third pager page, so the check sees the result tab's
        // own list, holding one owner and not the other.
        waitUntil("the result page") { pageText(list, 2).let { "陈三" in it && "陈一" !in it } }
        list.findViewById<EditText>(R.id.toolbar_edt_search).performClick()
        val search = follow(RescueOmitSearchActivity::class.java)
        search.findViewById<EditText>(R.id.toolbar_edt_search).apply { setText("13700000003"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitFor(search, "陈三")
        assertFalse("陈一" in shown(search))
    }

    @Test
    fun reportIsFiledWithAPhoto() {
        val list = reportList()
        tap(list, "新增")
        val add = follow(AddOmitReportActivity::class.java)
        // Each picker row opens a dialog, and its 完成 accepts the preset value.
        add.row(R.id.item_omit_from).performClick(); tapInDialog("完成")
        add.row(R.id.vehicle_vin).type("LFV2A21K8M3000199")
        add.row(R.id.item_contact).type("陈五")
        add.row(R.id.item_phone).type("13700000005")
        add.row(R.id.appointment_time).performClick(); tapInDialog("完成")
        add.row(R.id.item_address).type("成都市武侯区科华北路")
        add.row(R.id.appointment_go_shop_time).performClick(); tapInDialog("完成")
        add.row(R.id.current_money).type("2800")
        // The block lays the screen out and then clicks the photo list's last child, the add tile,
        // so that the photo can be picked.
        pickPhoto { layOut(add); add.findViewById<RecyclerView>(R.id.recycler_view).let { it.getChildAt(it.childCount - 1).performClick() } }
        tap(add, "提交")
        waitUntil("report filed") { omissions.any { it.fields["ownerName"] == "陈五" } }
        val filed = omission("陈五")
        // Type and status are compared together as one pair.
        assertEquals("VENDOR_AFTER_SALE" to "待审核", filed.fields["omissionType"] to filed.status)
        assertEquals(2800.0, filed.fields["repairAmount"])
        val photo = (filed.fields["picture"] as List<*>).single()
        // The stored picture key must be an object uploaded to backend.objects; the failure
        // message lists the keys that are held.
        assertTrue("$photo not among ${backend.objects.keys}", photo in backend.objects)
        waitUntil("toast") { lastToast() == "新增成功" }
        waitFor(list, "陈五")  // the list reloads with the new report
    }

    @Test
    fun listItemOpensTheReportWithItsAuditResult() {
        val list = reportList()
        val detail = openReport(list, "已驳回 1", "陈二")
        waitFor(detail, "资料不完整")
        val seen = shown(detail)
        assertTrue(seen.toString(), "驳回原因" in seen && "厂商系统保险部" in seen && "重新提交" in seen)
    }

    @Test
    fun rejectedReportIsEditedAndResubmitted() {
        // Seeding a photo first lets the test show that resubmitting keeps it when no new photo is
        // picked.
        omission("陈二").fields["picture"] = listOf("omission/1001/old.jpg")  // filed with a photo
        val list = reportList()
        val detail = openReport(list, "已驳回 1", "陈二")
        tap(detail, "重新提交")
        val edit = follow(AddOmitReportActivity::class.java)
        // The edit form opens prefilled from the rejected report, here with its VIN.
        assertEquals("LFV2A21K8M3000102", edit.row(R.id.vehicle_vin).content)
        edit.row(R.id.current_money).type("1800")
        tap(edit, "提交")
        // Resubmitting returns the report's status to awaiting audit.
        waitUntil("resubmitted") { omission("陈二").status == "待审核" }
        assertEquals(1800.0, omission("陈二").fields["repairAmount"])
        // The seeded photo comes through the edit unchanged, since the form sends the existing
        // picture list back.
        assertEquals(listOf("omission/1001/old.jpg"), omission("陈二").fields["picture"])
    }
}
