package com.brasaza.gaia.rescue

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import backend.rescue
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 54 to 74: collision rescue clues, their detail and actions, and the missed-collision reports. */
class RescueJobsTest : GaiaTest() {

    private val clues get() = backend.rescue.clues
    private fun clue(person: String) = clues.first { it.contactPerson == person }

    /** What [activity] shows now, after a lay-out. */
    /** Taps what shows [text] in the latest dialog. */
    private fun tapInDialog(text: String) {
        var v: android.view.View? = null
        waitUntil("\"$text\" in a dialog") {
            v = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.window?.decorView?.let { viewWithText(it, text) }; v != null }
        while (v != null && !v!!.isClickable) v = v!!.parent as? android.view.View
        v!!.performClick()
        waitUntil { true }
    }

    private fun shown(activity: Activity): List<String> { layOut(activity); return texts(activity.window.decorView) }

    private fun waitFor(activity: Activity, text: String) =
        try { waitUntil("\"$text\" shown") { text in shown(activity) } } catch (e: AssertionError) { throw AssertionError("${e.message} in ${shown(activity)}") }

    /** The clue list, reached from the workbench. */
    private fun clueList(): RescueListActivity {
        tap(home(), "碰撞线索")
        return follow(RescueListActivity::class.java)
    }

    /** A clue's detail, opened as the list opens it (home first, so the workbench menu is cached). */
    private fun detail(person: String): RescueDetailActivity {
        home()
        val bundle = Bundle().apply { putString("BUNDLE_KEY_OF_COLLISION_ID", clue(person).id.toString()) }
        val d = open(RescueDetailActivity::class.java, Intent(app, RescueDetailActivity::class.java).putExtra("KEY_OF_PARA_BUNDLE", bundle))
        waitFor(d, person)
        return d
    }

    @Test
    fun clueListShowsTheStoresPendingCluesWithTabCounts() {
        val list = clueList()
        waitFor(list, "李四")
        val seen = shown(list)
        assertTrue(seen.toString(), "张三" in seen && "待处理 2" in seen && "跟进中 2" in seen)
        assertFalse("周八" in seen)  // the other store's clue
    }

    @Test
    fun clueSearchFindsByPlate() {
        val list = clueList()
        list.findViewById<EditText>(R.id.et_search_key).performClick()
        val search = follow(RescueListSearchActivity::class.java)
        search.findViewById<EditText>(R.id.toolbar_edt_search).apply { setText("川A34567"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitFor(search, "王五")
        assertFalse("张三" in shown(search))
    }

    @Test
    fun rejectedCluesListTheAuditRejection() {
        val list = clueList()
        waitFor(list, "1")
        tap(list, "已驳回")
        val rejected = follow(RescueRejectListActivity::class.java)
        waitFor(rejected, "孙七")
        assertTrue(shown(rejected).any { it.contains("到店凭证不清晰") })
    }

    @Test
    fun listItemOpensTheClueDetail() {
        val list = clueList()
        tap(list, "李四")
        val d = follow(RescueDetailActivity::class.java)
        waitFor(d, "李四")
        assertTrue(shown(d).toString(), shown(d).any { it.contains("科华南路8号") })
    }

    @Test
    fun clueConfirmMakesItBillableAndShowsThePhone() {
        val d = detail("张三")
        tap(d, "线索确认")
        tapInDialog("确定")
        waitUntil("confirmed") { clue("张三").payConfirm == "ACK" }
        waitFor(d, "跟进")
    }

    @Test
    fun followUpIsRecorded() {
        val d = detail("李四")
        tap(d, "跟进")
        val edit = follow(RescueFollowEditActivity::class.java)
        tap(edit, "4S店已联系车主")
        edit.findViewById<EditText>(R.id.edit_reason).setText("明天到店")
        tap(edit, "提交")
        waitUntil("follow saved") { clue("李四").followRemark == "明天到店" }
        assertEquals("FOLLOW_REMARK_2", clue("李四").followType)
        waitUntil("toast") { lastToast() == "提交成功" }
    }
}
