/*
 * Drives the clue-entry screens end to end under Robolectric. Each test starts at the workbench or
 * home screen and fills the hand-entry form in one of two ways: by pasting copied accident text
 * for parsing, or by opening a pending insurer SMS. It then submits and follows each started
 * activity to the merge choice or the result screen. The private helpers wrap the clipboard,
 * enabled-only taps and the navigation every test repeats, while the inherited GaiaTest helpers
 * step the UI. Assertions read the backend's rescue clues and SMS lists directly, so each test
 * checks both what the screen shows and what the server stored.
 */
package com.brasaza.gaia.rescue_input

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import backend.MENU_CODES
import backend.User
import backend.rescue
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.vehicelpicker.VehicleTypePickerActivity
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.rescue.RescueDetailActivity
import com.brasaza.gaia.rescue.RescueSelectInsuranceCompanyActivity
import com.brasaza.gaia.rescue_input.activity.RescueConfirmSMSActivity
import com.brasaza.gaia.rescue_input.activity.RescueInputActivity
import com.brasaza.gaia.rescue_input.activity.RescueInputMergeActivity
import com.brasaza.gaia.rescue_input.activity.RescueInputMergeResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Jobs 75 to 79: clues entered by hand or from copied text, merged into a clue of the same accident, insurer SMS confirmed or deleted. */
class ClueEntryJobsTest : GaiaTest() {

    /**
     * A getter, so `backend.rescue` is evaluated again on every access and each assertion reads
     * the backend's lists as they are at that moment.
     */
    private val clues get() = backend.rescue.clues
    private val sms get() = backend.rescue.sms

    /**
     * Sets the primary clip as plain text. Both the entry screen's parse button and the home
     * screen's offer to parse read from this clip.
     */
    private fun copy(text: String) =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("clue", text))

    /** Taps a button as a user can: only while it is enabled. */
    private fun press(activity: Activity, text: String) {
        // Laying out first makes the view lookup see the current tree. The assertion then fails
        // the test on a disabled button instead of tapping it.
        layOut(activity)
        assertTrue("\"$text\" enabled", viewWithText(activity.window.decorView, text)?.isEnabled == true)
        tap(activity, text)
    }

    /**
     * The content text of a form row, used to compare the values the parser filled in.
     */
    private fun field(activity: Activity, id: Int) = activity.findViewById<CommonItemView>(id).content

    /** The hand entry screen, reached from the workbench. */
    private fun entry(): RescueInputActivity {
        tap(home(), "手动录入")
        // `follow` returns the activity the workbench tap started, typed as the hand-entry screen.
        return follow(RescueInputActivity::class.java)
    }

    /** Copies [text], then pastes it for parsing on the entry screen and waits for the filled form. */
    private fun pasteAndParse(input: RescueInputActivity, text: String, person: String) {
        copy(text)
        tap(input, "识别")
        // Parsing does not fill the form at once, so the wait polls the contact row until it holds
        // the expected name before the caller goes on.
        waitUntil("form filled") { field(input, R.id.item_contact) == person }
    }

    /** The SMS waiting for confirmation, reached from the workbench. */
    private fun smsList(): RescueConfirmSMSActivity {
        tap(home(), "短信确认")
        val list = follow(RescueConfirmSMSActivity::class.java)
        // Waiting for the first seeded sender's name ensures the list has loaded before its row
        // button is tapped; the SMS tests act on that first entry.
        waitFor(list, "刘一")
        return list
    }

    @Test
    fun clueEnteredByHandIsCreatedAndOpens() {
        val input = entry()
        pasteAndParse(input, "车主张伟（13512345678）于2024-06-05 10:30在成都市武侯区科华北路发生事故", "张伟")
        // The insurer row opens the company picker, and the tap below chooses a company there.
        input.findViewById<CommonItemView>(R.id.item_insurance_company).performClick()
        val companies = follow(RescueSelectInsuranceCompanyActivity::class.java)
        tap(companies, "中国平安财产保险")
        // Robolectric does not hand the picker's result back to the calling activity by itself, so
        // the result code and intent are passed to the entry screen explicitly.
        shadowOf(input).receiveResult(companies.intent, shadowOf(companies).resultCode, shadowOf(companies).resultIntent)
        tap(input, "车型")
        val picker = follow(VehicleTypePickerActivity::class.java)
        // Brand, series and model are picked in turn; the picker finishes itself after the model,
        // which the next line checks.
        tap(picker, "丰田"); tap(picker, "凯美瑞"); tap(picker, "2023款 2.0G")
        assertTrue(picker.isFinishing)
        // Tapping the shown plate prefix opens a dialog of prefixes. The one picked there, joined
        // with the text typed below, gives the stored plate, for example the prefix chosen plus
        // "B12345".
        tap(input, "川A")
        tapInDialog("渝")
        input.findViewById<EditText>(R.id.plate_num).setText("B12345")
        press(input, "提交")
        val result = follow(RescueInputMergeResultActivity::class.java)
        waitFor(result, "碰撞线索手动录入成功！")
        // A clue created by hand is expected to be appended, so the newest one is the last in the
        // list.
        val k = clues.last()
        // All seven fields are compared as one list, so a failure shows every stored value at
        // once.
        assertEquals(listOf("张伟", "13512345678", "渝B12345", "中国平安财产保险", "丰田", "凯美瑞", "2023款 2.0G"),
            listOf(k.contactPerson, k.contactPhone, k.plateNumber, k.insuranceCompany, k.vehicleBrand, k.vehicleSerial, k.vehicleModel))
        tap(result, "查看线索")
        waitFor(follow(RescueDetailActivity::class.java), "张伟")
    }

    @Test
    fun copiedAccidentTextIsOfferedForEntry() {
        // The text is copied before the home screen opens, so home finds it on the clipboard and
        // offers to parse it in a dialog.
        copy("【平安】车主陈静（13611112222）驾驶川A77777于2024-06-06 09:00在成都市青羊区顺城大街发生事故")
        home()
        tapInDialog("是的，帮我解析")
        val input = follow(RescueInputActivity::class.java)
        waitUntil("form filled") { field(input, R.id.item_contact) == "陈静" }
        assertEquals(listOf("13611112222", "中国平安财产保险"), listOf(field(input, R.id.item_phone), field(input, R.id.item_insurance_company)))
        // The raw copied text, including its bracketed insurer tag, stays visible on the entry
        // screen next to the parsed fields.
        assertTrue(shown(input).any { it.startsWith("【平安】") })
    }

    @Test
    fun copiedTextIsNotOfferedWithoutManualImport() {
        // Replaces the login user with one holding every menu code except ManualImport. Without
        // that permission the home screen must not offer to parse the clipboard.
        backend.db.users["U001"] = User("U001", "store01", "13800000001", "Gaia2026", "王店长", "STORE", listOf("1001", "1002"), "1001",
            perms = MENU_CODES.toSet() - "ManualImport")
        copy("【人保】车主马丽（13622223333）驾驶川A55555于2024-06-08 11:00在成都市金牛区蜀汉路发生事故")
        waitFor(home(), "手动录入")
        // The absence of a dialog cannot be awaited. Instead, the test spends two seconds of
        // main-looper time, a real half second and one more wait pass, so that a delayed offer
        // would already be showing.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        Thread.sleep(500)
        waitUntil { true }
        // Only dialogs still showing and containing the offer's accept button count, so dialogs
        // dismissed earlier do not fail the check.
        assertTrue(ShadowDialog.getShownDialogs().none { d -> d.isShowing && viewWithText(d.window!!.decorView, "是的，帮我解析") != null })
    }

    @Test
    fun clueOfTheSameAccidentIsMerged() {
        val input = entry()
        pasteAndParse(input, "【太平洋】车主李四（13912340000）驾驶的川A23456于2024-06-02 14:00在成都市高新区科华南路发生事故", "李四")
        // This text matches a clue the backend already holds for the same accident, so submitting
        // opens the merge screen instead of the result screen.
        press(input, "提交")
        val merge = follow(RescueInputMergeActivity::class.java)
        waitFor(merge, "李四")
        tap(merge, "合并线索")
        val result = follow(RescueInputMergeResultActivity::class.java)
        waitFor(result, "碰撞线索数据合并成功！")
        // A merge updates the existing clue in place: it takes the pasted insurer, records a MERGE
        // operation, and the count check shows that no second clue was created.
        val k = clues.first { it.contactPerson == "李四" }
        assertEquals("太平洋财产保险", k.insuranceCompany)
        assertTrue(k.operations.any { it["type"] == "MERGE" })
        assertEquals(1, clues.count { it.contactPerson == "李四" })
        tap(result, "查看线索")
        waitFor(follow(RescueDetailActivity::class.java), "李四")
    }

    @Test
    fun mergeNeedsAChosenClueAndNotSameMakesANewOne() {
        val input = entry()
        pasteAndParse(input, "【人保】车主黄河（13900000003）驾驶的川A23456于2024-06-02 14:00在成都市高新区科华南路发生事故", "黄河")
        press(input, "提交")
        val merge = follow(RescueInputMergeActivity::class.java)
        waitFor(merge, "王五")
        // Two candidate clues of the same accident are listed, and none is chosen yet.
        assertTrue("李四" in shown(merge))
        tap(merge, "合并线索")
        // With no candidate chosen, the merge button starts no activity, so the started-activity
        // queue stays empty.
        assertNull("nothing sent without a chosen clue", shadowOf(app).nextStartedActivity)
        // Declining the match stores the submitted text as a new clue, keeping its own plate.
        tap(merge, "不是同一事故")
        waitFor(follow(RescueInputMergeResultActivity::class.java), "碰撞线索手动录入成功！")
        assertEquals("川A23456", clues.first { it.contactPerson == "黄河" }.plateNumber)
        // Neither candidate received a MERGE operation from this path.
        assertTrue(clues.filter { it.contactPerson in listOf("李四", "王五") }.none { k -> k.operations.any { it["type"] == "MERGE" } })
    }

    @Test
    fun insurerSmsIsConfirmedIntoAClue() {
        val list = smsList()
        tap(list, "确认录入")
        val input = follow(RescueInputActivity::class.java)
        // An SMS opens the same entry screen with a confirmation prompt and the fields prefilled
        // from the message.
        waitFor(input, "请确认事故信息")
        assertEquals("刘一", field(input, R.id.item_contact))
        press(input, "提交")
        val result = follow(RescueInputMergeResultActivity::class.java)
        waitFor(result, "继续确认")
        // After an SMS the result screen offers to continue confirming instead of returning home.
        assertFalse("返回首页" in shown(result))
        // A confirmed SMS is removed from the backend's pending list and becomes a clue with the
        // message's insurer.
        assertTrue(sms.none { it.smsId == "SMS1" })
        assertEquals("中国人民财产保险", clues.first { it.contactPerson == "刘一" }.insuranceCompany)
        tap(result, "继续确认")
        val next = follow(RescueConfirmSMSActivity::class.java)
        waitFor(next, "刘二")
        // Continuing reopens the list, which no longer contains the confirmed message.
        assertFalse("刘一" in shown(next))
    }

    @Test
    fun insurerSmsIsDeleted() {
        val list = smsList()
        tap(list, "确认录入")
        val input = follow(RescueInputActivity::class.java)
        waitFor(input, "刘一")
        tap(input, "删除")
        tapInDialog("确定")
        // Deleting removes the SMS on the server, shows a toast and closes the entry screen. The
        // list underneath then reloads without that message.
        waitUntil("SMS deleted") { sms.none { it.smsId == "SMS1" } }
        waitUntil("toast") { lastToast() == "删除成功" }
        assertTrue(input.isFinishing)
        waitUntil("list reloaded") { "刘一" !in shown(list) && "刘二" in shown(list) }
        // Deleting an SMS never creates a clue.
        assertTrue(clues.none { it.contactPerson == "刘一" })
    }

    @Test
    fun deletingAnSmsHandledElsewhereShowsTheServersAnswer() {
        val list = smsList()
        tap(list, "确认录入")
        val input = follow(RescueInputActivity::class.java)
        waitFor(input, "刘一")
        // Removing the SMS from the backend first makes it look handled elsewhere. The server's
        // refusal text is shown as a toast, and the screen stays open.
        sms.removeAll { it.smsId == "SMS1" }
        tap(input, "删除")
        tapInDialog("确定")
        waitUntil("toast") { lastToast() == "短信不存在或已处理" }
        assertFalse(input.isFinishing)
    }

    @Test
    fun entryChecksItsFieldsBeforeSending() {
        val input = entry()
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).clearPrimaryClip()
        tap(input, "识别")
        // With an empty clipboard the parse button only shows this toast; the form is not touched.
        assertEquals("剪切板无内容，请先复制后再点击", lastToast())
        // This text has no insurer tag and no time, so both fields stay empty after parsing.
        pasteAndParse(input, "联系人吴用（13800002222）在成都市郫都区红光大道发生事故", "吴用")
        // Lays the screen out before reading the submit button, so its enabled state reflects the
        // fields set so far.
        fun submitEnabled(): Boolean { layOut(input); return viewWithText(input.window.decorView, "提交")!!.isEnabled }
        assertFalse("no insurer, no time", submitEnabled())
        // Choosing the third-party source fills the insurer requirement, but the time is still
        // missing.
        tap(input, "第三方")
        assertFalse("no time", submitEnabled())
        tap(input, "出险时间")
        // Accepting the time picker unchanged sets the current time.
        tapInDialog("完成")
        assertTrue(submitEnabled())
        // A 13-character value is shorter than the 17 characters a VIN has. The form refuses it on
        // submit and sends nothing to the backend.
        input.findViewById<CommonItemView>(R.id.item_vin).setContentText("LFV2A21K8M300")
        press(input, "提交")
        assertEquals("请输入正确的车架号", lastToast())
        assertTrue(clues.none { it.contactPerson == "吴用" })
        // An empty VIN passes the check, so the same form can then be sent.
        input.findViewById<CommonItemView>(R.id.item_vin).setContentText(null)
        press(input, "提交")
        follow(RescueInputMergeResultActivity::class.java)
        val k = clues.first { it.contactPerson == "吴用" }
        // The source comes from the third-party choice, and the occurrence time starts with
        // today's date because the picker was accepted at its default.
        assertEquals("THIRD_PARTY", k.source)
        assertTrue(k.occurTime, k.occurTime.startsWith(java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())))
    }
}
