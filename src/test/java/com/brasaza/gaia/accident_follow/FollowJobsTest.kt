/*
 * Drives the accident follow-up, arrival reminder and customer import screens through GaiaTest's
 * helpers. Each test starts from a signed-in home screen, taps by visible text and follows every
 * activity a tap starts. Assertions check both what the screens show and what the backend's
 * service and search stores hold afterwards, so they depend on the seeded data: three accident
 * vehicles, three arrival reminders and an existing VIN LSVAB1234567890A1. The private helpers at
 * the end build each path in the order the app needs it: home, then workbench item, then list,
 * then row.
 */
package com.brasaza.gaia.accident_follow

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import backend.search
import backend.service
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.R
import com.brasaza.gaia.accident_follow.activity.AccidentFollowDetailActivity
import com.brasaza.gaia.accident_follow.activity.AccidentFollowListActivity
import com.brasaza.gaia.accident_follow.activity.AccidentFollowNotRepairActivity
import com.brasaza.gaia.accident_follow.activity.AccidentFollowSearchListActivity
import com.brasaza.gaia.arrivenotice.activity.ArriveNoticeDetailActivity
import com.brasaza.gaia.arrivenotice.activity.ArriveNoticeListActivity
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.user_import.UserImportEnterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/**
 * Jobs 47 to 53 and 117: arrival reminders, accident vehicles to follow and the customer import, each from its
 * workbench item.
 */
class FollowJobsTest : GaiaTest() {

    /**
     * Reads the backend's live record, so a check made after a screen's action sees what the
     * server stored; it throws if no accident has [id].
     */
    private fun accident(id: Int) = backend.service.accidents.first { it.id == id }

    // ---------------------------------------------------------------- accident vehicle follow-up (50-53)

    @Test
    fun accidentVehiclesWithCountAndSearch() {
        val list = accidentList()
        assertTrue(shown(list).containsAll(listOf("京A12345", "京B34567", "京H90123")))
        // Clicking the list's inner editText_value starts the search screen instead of taking
        // input there.
        list.findViewById<View>(R.id.view_search_accident).findViewById<View>(R.id.editText_value).performClick()
        val search = follow(AccidentFollowSearchListActivity::class.java)
        // The keyboard's search key is reproduced by onEditorAction with IME_ACTION_SEARCH, after
        // the text is set.
        search.findViewById<EditText>(R.id.toolbar_edt_search).apply { setText("京B"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitFor(search, "京B34567")
        // 京B34567 shown and 京A12345 absent together show that the list was filtered.
        assertFalse(shown(search).contains("京A12345"))
    }

    @Test
    fun failedSearchIsRetried() {
        val list = accidentList()
        list.findViewById<View>(R.id.view_search_accident).findViewById<View>(R.id.editText_value).performClick()
        val search = follow(AccidentFollowSearchListActivity::class.java)
        retryAfterAnOutage(search) {
            search.findViewById<EditText>(R.id.toolbar_edt_search).apply { setText("京B"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        }
        waitFor(search, "京B34567")
    }

    @Test
    fun notArrivedLeavesTheList() {
        val list = accidentList()
        // tap takes the first shown view whose text is exactly 未到店, so it acts on the first row,
        // accident 1 (京A12345).
        tap(list, "未到店")
        tapInDialog("确定")
        // The title uses full-width parentheses and must match exactly; the count drops from 3 to
        // 2.
        waitFor(list, "事故车到店跟进（2）")
        assertEquals("NOT_BACK", accident(1).result)
        assertFalse(shown(list).contains("京A12345"))
    }

    @Test
    fun arrivedAndRepaired() {
        val detail = accidentDetail()
        tap(detail, "已到店维修")
        tapInDialog("确定")
        // The result is only visible in the backend, so the wait polls the record rather than the
        // screen.
        waitUntil("repaired") { accident(1).result == "REPAIRED" }
        assertEquals(501, accident(1).resultClueId)
        // isFinishing turns true once the detail calls finish() after the submission.
        waitUntil("screen closed") { detail.isFinishing }
    }

    @Test
    fun arrivedButNotRepairedWithAReason() {
        tap(accidentDetail(), "到店未维修")
        val reason = follow(AccidentFollowNotRepairActivity::class.java)
        tap(reason, "价格原因")
        tap(reason, "提交")
        waitUntil("not repaired") { accident(1).result == "NOT_REPAIRED" }
        assertEquals("NOT_REPAIR_TYPE_1", accident(1).notRepairType)
        // Submitting the reason returns to the list by starting AccidentFollowListActivity, which
        // follow checks.
        follow(AccidentFollowListActivity::class.java)
    }

    @Test
    fun notRepairedNeedsAReasonAndARemarkForOther() {
        tap(accidentDetail(), "到店未维修")
        val reason = follow(AccidentFollowNotRepairActivity::class.java)
        tap(reason, "提交")
        // tap ends by idling the looper, so the toast is already shown when it is read.
        assertEquals("请选择不修原因", lastToast())
        tap(reason, "其他")
        // Without the pause, the second 提交 is dropped and lastToast still shows the first message.
        Thread.sleep(1100) // the button takes one tap a second
        tap(reason, "提交")
        assertEquals("选择其他时，请填写备注", lastToast())
        // result stays null because neither refused submission reached the server.
        assertNull(accident(1).result)
    }

    // ---------------------------------------------------------------- arrival reminders (47-49)

    @Test
    fun arrivalRemindersWithCount() {
        tap(home(), "到店提醒")
        val list = follow(ArriveNoticeListActivity::class.java)
        // This title uses ASCII parentheses, unlike the accident list's title.
        waitFor(list, "到店提醒(3)")
        assertTrue(shown(list).containsAll(listOf("张三", "李四", "王五")))
    }

    @Test
    fun arrivalReminderDetailWithHistory() {
        val detail = arriveDetail()
        waitFor(detail, "钣喷")
    }

    @Test
    fun addARemarkToAnArrivalReminder() {
        val detail = arriveDetail()
        tap(detail, "添加备注")
        val d = dialog()
        // The views are looked up in the dialog, which has its own window, not in the activity.
        d.findViewById<EditText>(R.id.et_input)!!.setText("客户在休息区等候")
        d.findViewById<View>(R.id.btn_send)!!.performClick()
        waitFor(detail, "客户在休息区等候")
        // single() also checks that exactly one note was stored.
        assertEquals("客户在休息区等候", backend.service.arrives.first { it.id == 1 }.notes.single().remark)
    }

    // ---------------------------------------------------------------- customer import (117)

    @Test
    fun importACustomerWithVehicle() {
        val form = importForm("钱七", "13900000011", "LSVAB1234567890B1")
        tap(form, "提交")
        // Success shows as a dialog rather than a toast, so the wait reads the latest showing
        // dialog's texts.
        waitUntil("success dialog") { dialogShows("录入成功") }
        assertNotNull(backend.search.vehicles.firstOrNull { it.vin == "LSVAB1234567890B1" })
        assertNotNull(backend.search.customers.firstOrNull { it.registerPhone == "13900000011" })
    }

    @Test
    fun aRefusedImportShowsTheFailureDialog() {
        // This VIN already belongs to a seeded vehicle, so the server refuses the import.
        val form = importForm("张三", "13900000001", "LSVAB1234567890A1")
        tap(form, "提交")
        waitUntil("failure dialog") { dialogShows("录入失败") && dialogShows("该车架号已存在，请勿重复录入") }
    }

    @Test
    fun importChecksTheRequiredFields() {
        // A 7-digit phone is refused before the VIN is checked; the VIN gets its own attempt
        // below.
        val form = importForm("钱七", "1390000", "LSVAB1234567890B1")
        tap(form, "提交")
        assertEquals("请输入正确的手机号", lastToast())
        item(form, R.id.item_user_phone).setText("13900000011")
        item(form, R.id.item_vehicle_vin).setText("LSVAB123")
        Thread.sleep(1100) // the button takes one tap a second
        tap(form, "提交")
        assertEquals("请输入正确的车架号", lastToast())
        assertNull(backend.search.vehicles.firstOrNull { it.vin.startsWith("LSVAB123") && it.vin.length < 17 })
    }

    // ---------------------------------------------------------------- helpers

    private fun accidentList(): AccidentFollowListActivity {
        tap(home(), "事故车跟进")
        val list = follow(AccidentFollowListActivity::class.java)
        waitFor(list, "事故车到店跟进（3）")
        return list
    }

    private fun accidentDetail(): AccidentFollowDetailActivity {
        // viewWithText compares the whole text, so this hits the 到店 button and not 未到店.
        tap(accidentList(), "到店")
        val detail = follow(AccidentFollowDetailActivity::class.java)
        // The VIN appears only once the detail has loaded accident 1.
        waitFor(detail, "LSVAB1234567890A1")
        return detail
    }

    private fun arriveDetail(): ArriveNoticeDetailActivity {
        tap(home(), "到店提醒")
        val list = follow(ArriveNoticeListActivity::class.java)
        tap(list, "张三")
        return follow(ArriveNoticeDetailActivity::class.java)
    }

    private fun importForm(name: String, phone: String, vin: String): UserImportEnterActivity {
        tap(home(), "客户录入")
        val form = follow(UserImportEnterActivity::class.java)
        item(form, R.id.item_user_name).setText(name)
        item(form, R.id.item_user_phone).setText(phone)
        item(form, R.id.item_vehicle_vin).setText(vin)
        return form
    }

    /**
     * Every CommonItemView holds its own et_content, so the item is found first to pick the right
     * field.
     */
    private fun item(a: Activity, id: Int): EditText = a.findViewById<CommonItemView>(id).findViewById(R.id.et_content)

    /**
     * Null when no dialog is showing; == true turns that into false.
     */
    private fun dialogShows(text: String) =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView).contains(text) } == true

}
