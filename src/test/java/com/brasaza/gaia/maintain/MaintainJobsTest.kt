/*
 * Drives the maintenance-reminder screens end to end under Robolectric, using the in-process
 * backend.service data. Each test starts from home() or opens a screen by intent. It then taps
 * through by visible text or view id and waits for the text it expects. Last, it checks what the
 * screen shows or the clue record that the app's request changed. Every tap that starts a screen
 * is paired with follow for that screen's class, so taps and follows must stay in order. The
 * helpers at the bottom open the detail the way the list does, fill the text dialog that remarks
 * and mileage share, and dig a NumberPicker out of a dialog.
 */
package com.brasaza.gaia.maintain

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.NumberPicker
import androidx.viewpager2.widget.ViewPager2
import backend.service
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.R
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 38 to 46: maintenance reminders from the workbench, the to-do list, and the detail's actions. */
class MaintainJobsTest : GaiaTest() {

    /**
     * Reads the clue straight from the backend's list, so assertions see what the app's requests
     * changed; first throws NoSuchElementException when no clue has the id.
     */
    private fun clue(id: String) = backend.service.clues.first { it.id == id }

    @Test
    fun remindersByTabAndSearch() {
        tap(home(), "保养提醒")
        val list = follow(MaintainListActivity::class.java)
        // The awaited text joins a tab label to its count, so the wait also checks that exactly
        // two clues are due by mileage.
        waitFor(list, "里程到期待处理2")
        assertTrue(shown(list).containsAll(listOf("张三", "王五")))
        tap(list, "延迟处理")
        waitFor(list, "延迟待处理2")
        // The list's search field opens a separate search screen rather than filtering in place.
        list.findViewById<View>(R.id.toolbar_edt_search).performClick()
        val search = follow(MaintainSearchActivity::class.java)
        // Setting the text alone does not search; firing the IME search action submits the query
        // as the keyboard's search key would.
        search.findViewById<EditText>(R.id.toolbar_edt_search).apply { setText("李四"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitFor(search, "保养提醒线索1")
        assertTrue(shown(search).contains("13900000002"))
    }

    @Test
    fun pendingToDoListWithCount() {
        home()
        // Opened directly by intent, after home() has started the app.
        val todo = open(AppointmentMaintainActivity::class.java)
        // Open clues of the store, with the delayed ones whose day has come.
        waitFor(todo, "保养提醒待办(5)")
        assertTrue(shown(todo).containsAll(listOf("张三", "李四", "王五", "周九", "吴十")))
    }

    @Test
    fun listItemOpensTheDetailWithRemarks() {
        tap(home(), "保养提醒")
        val list = follow(MaintainListActivity::class.java)
        // Swiped to the time tab (a tapped tab's smooth scroll does not settle under Robolectric).
        list.findViewById<ViewPager2>(R.id.view_pager_maintain).setCurrentItem(2, false)
        waitFor(list, "时间到期待处理1")
        tap(list, "李四")
        val detail = follow(MaintainDetailActivity::class.java)
        waitFor(detail, "客户说下周有空")
        // The mileage is shown with two decimals, so 8000 appears as 8000.00km.
        assertTrue(shown(detail).containsAll(listOf("大众 途观L 2021款 380TSI", "8000.00km")))
    }

    @Test
    fun addARemark() {
        val detail = detail("MC001")
        tap(detail, "添加备注")
        send("周六上午来店")
        waitFor(detail, "周六上午来店")
        // single() also fails if the remark was stored twice or not at all.
        assertEquals("周六上午来店", clue("MC001").notes.single().remark)
    }

    @Test
    fun correctTheMileage() {
        val detail = detail("MC001")
        // The current-mileage row opens the same input dialog as the remark, which is why send()
        // can fill it.
        detail.findViewById<View>(R.id.tv_current_mileage).performClick()
        send("15200")
        waitFor(detail, "15200.00km")
        // A delta of 0.0 demands an exact match, and 15200 is exactly representable as a double.
        assertEquals(15200.0, clue("MC001").nowMileage, 0.0)
    }

    @Test
    fun acceptAndBookATime() {
        val detail = detail("MC001")
        tap(detail, "受理保养")
        val accept = follow(AlreadyMaintainActivity::class.java)
        // The click waits until the booking row is visible, because the form shows it only after
        // loading.
        waitUntil("booking field") { accept.findViewById<View>(R.id.item_appoint_time).visibility == View.VISIBLE }
        accept.findViewById<View>(R.id.item_appoint_time).performClick()
        val time = follow(com.brasaza.gaia.appointment.activity.AppointTimeActivity::class.java)
        waitFor(time, "10:00~11:00")
        tap(time, "10:00~11:00")
        tap(time, "确定")
        // Hands the time screen's result code and data to the accept form, as the system would
        // when the time screen closes.
        shadowOf(accept).receiveResult(time.intent, shadowOf(time).resultCode, shadowOf(time).resultIntent)
        tap(accept, "提交")
        // bookingOrderId turns non-null once the backend has handled the submit.
        waitUntil("booking") { clue("MC001").bookingOrderId != null }
        // The begin time is stored as a timestamp with a 'T' separator; the text after 'T', cut to
        // five characters, gives hour and minute, so "…T10:00:00" gives "10:00", the slot tapped
        // above.
        assertEquals("10:00", clue("MC001").bookingTimeBegin!!.substringAfter('T').take(5))
        // Submitting returns to the reminder list, so the test also checks where the flow ends.
        follow(MaintainListActivity::class.java)
    }

    @Test
    fun recentlyMaintainedWithTheNextDue() {
        val detail = detail("MC001")
        tap(detail, "近期已保养")
        val done = follow(AlreadyMaintainActivity::class.java)
        val mileage = done.findViewById<CommonItemView>(R.id.item_next_maintain_mileage)
        // The form proposes the next mileage itself; waiting for 19800 makes the submit carry that
        // proposal, which is checked on the clue afterwards.
        waitUntil("proposed mileage") { mileage.content == "19800" }
        tap(done, "提交")
        // The poll ends once the backend has recorded the action, with 2 as the handleStatus this
        // path leaves.
        waitUntil("closed") { clue("MC001").handleStatus == 2 }
        assertEquals(19800.0, clue("MC001").nextMaintenanceMileage!!, 0.0)
        follow(MaintainListActivity::class.java)
    }

    @Test
    fun postpone() {
        val detail = detail("MC001")
        tap(detail, "延迟处理")
        val delay = follow(DelayHandleMaintainActivity::class.java)
        delay.findViewById<View>(R.id.item_next_maintain_time).performClick()
        // The date picker opens on a preset day, so confirming it unchanged satisfies the form's
        // date check.
        tapInDialog("完成")
        tap(delay, "提交")
        waitUntil("delayed") { clue("MC001").handleStatus == 4 }
        follow(MaintainListActivity::class.java)
    }

    @Test
    fun ignoreOnce() {
        val detail = detail("MC001")
        tap(detail, "忽略")
        // Confirming the picker at its initial value takes the path that sets ignoreType "1".
        dialog().findViewById<View>(R.id.tv_sure).performClick()
        waitUntil("ignored") { clue("MC001").ignoreType == "1" }
        follow(MaintainListActivity::class.java)
        assertEquals("已忽略", lastToast())
    }

    @Test
    fun ignoreForeverAfterConfirming() {
        val detail = detail("MC001")
        tap(detail, "忽略")
        val picker = dialog()
        // The picker has no id to look up, so findPicker searches the dialog's whole view tree;
        // value 1 selects the second entry, which asks for a further confirmation.
        picker.window!!.decorView.let { findPicker(it) }!!.value = 1
        picker.findViewById<View>(R.id.tv_sure).performClick()
        // dialog() is called anew on each check, because the confirmation is a separate dialog
        // that replaces the picker.
        waitUntil("confirm") { viewWithText(dialog().window!!.decorView, "确认忽略永久") != null }
        tapInDialog("确定")
        waitUntil("ignored for ever") { clue("MC001").ignoreType == "2" }
        follow(MaintainListActivity::class.java)
    }

    @Test
    fun phoneIconOpensTheDialer() {
        tap(home(), "保养提醒")
        val list = follow(MaintainListActivity::class.java)
        waitFor(list, "13900000001")
        var row = viewWithText(list.window.decorView, "13900000001")
        // The number's text view sits inside a SimpleTxtLineView row; climbing parents reaches the
        // row that owns the phone icon, and a null result fails at the !! below.
        while (row != null && row !is SimpleTxtLineView) row = row.parent as? View
        row!!.findViewById<View>(R.id.img_right_icon).performClick()
        // No dialer runs under Robolectric; the dial intent is read back from the application's
        // queue of started activities.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:13900000001", dial.dataString)
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    fun formsCheckTheirFieldsBeforeSending() {
        val detail = detail("MC001")
        tap(detail, "延迟处理")
        val delay = follow(DelayHandleMaintainActivity::class.java)
        // Submitting with no date stops in the form with a toast.
        tap(delay, "提交")
        assertEquals("请选择延迟处理日期", lastToast())

        tap(detail, "近期已保养")
        val done = follow(AlreadyMaintainActivity::class.java)
        val mileage = done.findViewById<CommonItemView>(R.id.item_next_maintain_mileage)
        waitUntil("proposed mileage") { mileage.content == "19800" }
        // Replacing the proposal with 14800 trips the form's own check; the toast says the next
        // mileage must exceed the current one, so the current mileage is at least 14800.
        mileage.findViewById<EditText>(R.id.et_content).setText("14800")
        tap(done, "提交")
        assertEquals("下次保养里程不能小于等于当前里程", lastToast())
        // The status is unchanged after both refusals, showing that neither form reached the
        // backend.
        assertEquals(1, clue("MC001").status)
    }

    @Test
    fun aClueHandledMeanwhileShowsTheServersRefusal() {
        val detail = detail("MC001")
        // Changing the backend record after the detail has loaded makes the server refuse the
        // ignore, not the form.
        clue("MC001").status = 2
        tap(detail, "忽略")
        dialog().findViewById<View>(R.id.tv_sure).performClick()
        waitUntil("refusal") { lastToast() == "该线索已处理" }
        assertFalse(detail.isFinishing)
    }

    // ---------------------------------------------------------------- helpers

    /** The detail of [id], opened as a list item opens it, once it has loaded. */
    private fun detail(id: String): MaintainDetailActivity {
        home()
        // The id travels in a bundle nested inside the intent's extras, under the keys the detail
        // reads.
        val bundle = Bundle().apply { putString("MAINTAIN_DETAIL_KEY_OF_MAINTAIN_ID", id) }
        val detail = open(MaintainDetailActivity::class.java,
            Intent(app, MaintainDetailActivity::class.java).putExtra("KEY_OF_PARA_BUNDLE", bundle))
        // The clue's verbose text appearing marks that the detail has loaded this clue.
        waitFor(detail, clue(id).verbose)
        return detail
    }

    /** Types [text] into the shown remark/mileage dialog and sends it. */
    private fun send(text: String) {
        val d = dialog()
        // Both views are looked up with !!, so a dialog that lacks them fails here rather than
        // later.
        d.findViewById<EditText>(R.id.et_input)!!.setText(text)
        d.findViewById<View>(R.id.btn_send)!!.performClick()
        waitUntil { true }
    }

    /**
     * A depth-first search that returns the first NumberPicker met, or null when the tree holds
     * none.
     */
    private fun findPicker(v: View): NumberPicker? = when (v) {
        is NumberPicker -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findPicker(v.getChildAt(it)) }
        else -> null
    }
}
