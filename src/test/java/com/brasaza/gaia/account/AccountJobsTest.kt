/*
 * Tests the account jobs from sign-in to sign-out: first password, forgotten password, shop
 * choice, the Mine tab's items, feedback, avatar, updates and session expiry. Each test drives
 * screens through GaiaTest's helpers, then checks the backend's db (users, sessions, captchas, SMS
 * codes, feedbacks) or the MMKV ticket. Captcha and SMS codes are read straight from the backend's
 * db, so the step that requests them must be awaited before the code fields are filled. The two
 * top-level functions provide a dialog tap that matches a dialog by its message, and a text search
 * that accepts containment for longer texts.
 */
package com.brasaza.gaia.account

import android.app.Activity
import backend.User
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.CommonSettingActivity
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.R
import com.brasaza.gaia.account.fragments.ForgetPwdStepOneFragment
import com.brasaza.gaia.core.widget.SwitchView
import com.brasaza.gaia.main.MainActivity
import com.brasaza.gaia.main.ShareAppQCImageActivity
import com.brasaza.gaia.pickPhoto
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 4 to 18: first password, forgotten password, store choice, the Mine items and the session's end. */
class AccountJobsTest : GaiaTest() {

    /**
     * Re-read on every use, so it always returns U001's current record, including fields the app
     * has changed.
     */
    private val store get() = backend.db.users["U001"]!!

    @Test
    fun firstLoginSetsAPasswordThenAsksForAShop() {
        val newUser = backend.db.users["U003"]!!
        startSignedIn(newUser)
        // A signed-in start of U003 is expected to lead to the set-password screen rather than
        // home.
        val set = follow(SetNewPwdActivity::class.java)
        set.findViewById<EditText>(R.id.edit_pwd).setText("Zhao2024")
        set.findViewById<EditText>(R.id.edit_repeat_pwd).setText("Zhao2024")
        tap(set, "提交")
        // This is the top-level tapInDialog, which picks the dialog by its message and then taps
        // the named button.
        tapInDialog("密码设置成功!", "确定")
        val pick = follow(SelectShopActivity::class.java)
        assertEquals("Zhao2024", newUser.password)
        // The shop picker is told through the bundle under KEY_OF_PARA_BUNDLE that this is the
        // first shop choice.
        assertTrue(pick.intent.getBundleExtra("KEY_OF_PARA_BUNDLE")!!.getBoolean("KEY_OF_FIRST_SET_SHOP"))
    }

    @Test
    fun forgottenPasswordIsResetInTwoSteps() {
        open(WelcomeActivity::class.java)
        val login = follow(LoginActivity::class.java)
        // Switches the login screen to the form holding the forgotten-password link, which is then
        // found as the visible fragment.
        login.findViewById<TextView>(R.id.tv_login_account).performClick()
        waitUntil { true }
        visibleView(login).findViewById<TextView>(R.id.tv_forget_pwd).performClick()
        val forget = follow(ForgetPwdActivity::class.java)
        val one = forget.supportFragmentManager.fragments.first { it is ForgetPwdStepOneFragment } as ForgetPwdStepOneFragment
        // The fragment requests a captcha when it starts; its key appears in the backend's db only
        // once that request lands.
        waitUntil("captcha") { backend.db.captchas.containsKey(one.captchaKey) }
        val form = one.requireView()
        form.findViewById<EditText>(R.id.edit_phone).setText(store.phone)
        // The captcha answer is read from the backend's db under that key.
        form.findViewById<EditText>(R.id.edit_pic_code).setText(backend.db.captchas[one.captchaKey])
        form.findViewById<View>(R.id.tv_get_code).performClick()
        // The SMS code is sent after the tap, so the field is filled only once the backend has
        // stored it.
        waitUntil("SMS code") { backend.db.smsCodes[store.phone] != null }
        form.findViewById<EditText>(R.id.edit_code).setText(backend.db.smsCodes[store.phone])
        form.findViewById<View>(R.id.btn_next).performClick()
        // Once step one is hidden, step two's fragment is the visible one.
        waitUntil("step two") { !one.isVisible }
        val two = visibleView(forget)
        two.findViewById<EditText>(R.id.edit_pwd).setText("Store2024")
        two.findViewById<EditText>(R.id.edit_pwd_again).setText("Store2024")
        two.findViewById<View>(R.id.btn_submit).performClick()
        tapInDialog("您可使用用户名+密码/手机号+密码的方式登录示例应用", "确定")
        follow(LoginActivity::class.java)
        assertEquals("Store2024", store.password)
    }

    @Test
    fun firstShopChoiceOpensHomeForThatShop() {
        // With no last shop, the signed-in start goes to the picker rather than home.
        store.lastLoginOrgId = null
        startSignedIn(store)
        val pick = follow(SelectShopActivity::class.java)
        tap(pick, "示例汽车二号店")
        follow(MainActivity::class.java)
        // The picked shop's id is saved as the user's last shop.
        assertEquals("1002", store.lastLoginOrgId)
    }

    @Test
    fun userWithoutAnyShopIsLoggedOut() {
        // A user with an empty shop list, registered before the sign-in so that the backend knows
        // the ticket's owner.
        val none = User("U009", "none01", "13800000009", "None2024", "钱顾问", "STORE", emptyList())
        backend.db.users[none.id] = none
        startSignedIn(none)
        follow(SelectShopActivity::class.java)
        tapInDialog("当前账号未授权, 无法进入!", "确定")
        follow(LoginActivity::class.java)
        // The refusal also ends the server-side session, not just the screen.
        assertTrue(backend.db.sessions.isEmpty())
    }

    @Test
    fun mineSwitchesTheStoreThroughTheFilteredPicker() {
        val main = mine(home())
        tap(main, "切换店")
        val pick = follow(SelectShopActivity::class.java)
        // Waits until the shop list has loaded with the first shop.
        waitUntil("shops") { layOut(pick); viewWithText(pick.window.decorView, "示例汽车一号店") != null }
        // The search field is nested inside view_search_shop, so firstEdit digs for it; typing
        // filters the list.
        pick.findViewById<ViewGroup>(R.id.view_search_shop).let { firstEdit(it) }.setText("二号")
        layOut(pick)
        // After a fresh layout, the first shop no longer shows under the filter.
        assertNull(viewWithText(pick.window.decorView, "示例汽车一号店"))
        tap(pick, "示例汽车二号店")
        follow(MainActivity::class.java)
        assertEquals("1002", store.lastLoginOrgId)
    }

    @Test
    fun mineShowsTheServiceAgreement() {
        tap(mine(home()), "服务协议与隐私政策")
        val page = follow(ServiceProtocolActivity::class.java)
        // Robolectric's WebView shadow records the last URL that was loaded.
        val url = shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        assertEquals("file:///android_asset/app_protocol.html", url)
        // The asset the page loads must exist in the app's assets.
        assertTrue(app.assets.list("")!!.contains("app_protocol.html"))
    }

    @Test
    fun logOutEndsTheSession() {
        val security = accountSecurity()
        tap(security, "退出登录")
        tapInDialog("确定退出", "是")
        follow(LoginActivity::class.java)
        assertTrue(backend.db.sessions.isEmpty())
        // Read with an empty default, so a removed ticket and an emptied one both pass.
        assertEquals("", MMKV.defaultMMKV().getString("MMKV_KEY_OF_TICKET", ""))
    }

    @Test
    fun logOutWithoutNetworkStillEndsTheSessionOnThePhone() {
        val security = accountSecurity()
        tap(security, "退出登录")
        // The backend is stopped before confirming, so the logout request cannot reach it; the
        // ticket on the phone must still be cleared.
        backend.stop()
        tapInDialog("确定退出", "是")
        follow(LoginActivity::class.java)
        assertEquals("", MMKV.defaultMMKV().getString("MMKV_KEY_OF_TICKET", ""))
    }

    @Test
    fun changedPasswordMustBeUsedAtTheNextLogin() {
        // Sets a known old password, which is typed into the form below.
        store.password = "Store2023"
        val security = accountSecurity()
        security.findViewById<View>(R.id.view_change_pwd).performClick()
        val change = follow(ChangePwdActivity::class.java)
        change.findViewById<EditText>(R.id.edit_old_pwd).setText("Store2023")
        change.findViewById<EditText>(R.id.edit_pwd).setText("Store2024")
        change.findViewById<EditText>(R.id.edit_repeat_pwd).setText("Store2024")
        tap(change, "保存")
        waitUntil("toast") { lastToast() == "修改成功" }
        // A successful change sends the user back to the login screen.
        follow(LoginActivity::class.java)
        assertEquals("Store2024", store.password)
    }

    @Test
    fun changePasswordChecksTheFormsRules() {
        store.password = "Store2023"
        accountSecurity().findViewById<View>(R.id.view_change_pwd).performClick()
        val change = follow(ChangePwdActivity::class.java)
        // Fills the form, taps save and waits for the expected toast; the 1100 ms pause comes
        // first because the button ignores taps less than a second apart.
        fun save(old: String, pwd: String, again: String, toast: String) {
            change.findViewById<EditText>(R.id.edit_old_pwd).setText(old)
            change.findViewById<EditText>(R.id.edit_pwd).setText(pwd)
            change.findViewById<EditText>(R.id.edit_repeat_pwd).setText(again)
            Thread.sleep(1100) // the save button takes one tap a second
            tap(change, "保存")
            waitUntil("toast $toast") { lastToast() == toast }
        }
        // Each case breaks one rule: a new password of lowercase letters only, new equal to old, a
        // mismatched repeat, a wrong old password.
        save("Store2023", "store", "store", "输入新密码内容格式有误")
        save("Store2023", "Store2023", "Store2023", "新旧密码不能一样")
        save("Store2023", "Store2024", "Store2025", "两次密码不一致")
        save("Store2022", "Store2024", "Store2024", "原密码错误")
        // None of the refused saves changed the stored password.
        assertEquals("Store2023", store.password)
    }

    @Test
    fun loginPhoneIsChangedWithAnSmsCode() {
        val security = accountSecurity()
        security.findViewById<View>(R.id.view_phone).performClick()
        val change = follow(ChangePhoneActivity::class.java)
        // The captcha key comes from the activity; the backend stores its answer once the request
        // lands.
        waitUntil("captcha") { backend.db.captchas.containsKey(change.getCaptchaKey()) }
        change.findViewById<EditText>(R.id.edit_phone).setText("13900000009")
        change.findViewById<EditText>(R.id.edit_pic_code).setText(backend.db.captchas[change.getCaptchaKey()])
        change.findViewById<View>(R.id.tv_get_code).performClick()
        waitUntil("SMS code") { backend.db.smsCodes["13900000009"] != null }
        change.findViewById<EditText>(R.id.edit_code).setText(backend.db.smsCodes["13900000009"])
        tap(change, "保存")
        tapInDialog("您修改的手机号为 13900000009", "知道了")
        // The new number is saved on the user, and the screen closes after the dialog is
        // dismissed.
        assertEquals("13900000009", store.phone)
        waitUntil("screen closed") { change.isFinishing }
    }

    @Test
    fun businessCardNameIsEditedAndShownInMine() {
        val main = mine(home())
        // The Mine header shows the user's name, and tapping it opens the business card.
        tap(main, store.name)
        val card = follow(EditPersonDataActivity::class.java)
        card.findViewById<View>(R.id.view_user_name).performClick()
        val edit = follow(EditPersonData2Activity::class.java)
        // On this screen the name is edited in the field whose id is edit_phone.
        val field = edit.findViewById<EditText>(R.id.edit_phone)
        // Waits until the field holds the current name, which is filled in after the screen opens.
        waitUntil("prefill") { field.text.toString() == store.name }
        field.setText("王明")
        tap(edit, "保存")
        waitUntil("saved") { lastToast() == "保存成功" }
        assertEquals("王明", store.card["cardName"])
        waitUntil("screen closed") { edit.isFinishing }
        // Mine's header shows the new name once the edit screen has closed.
        waitUntil("Mine header") { layOut(main); viewWithText(main.window.decorView, "王明") != null }
    }

    @Test
    fun pushSwitchesAreSavedAndAnUnboundOfficialAccountIsExplained() {
        tap(mine(home()), "消息推送")
        val settings = follow(CommonSettingActivity::class.java)
        // This local app is the switch view and hides GaiaTest's app for the rest of the test.
        val app = settings.findViewById<SwitchView>(R.id.switch_rescue_app)
        // The switch turns on once the saved settings have loaded.
        waitUntil("settings") { app.isOpened }
        app.performClick()
        // Turning the switch off is saved in the user's messageControl under collisionApp.
        waitUntil("saved") { store.messageControl["collisionApp"] == false }
        assertFalse(app.isOpened)
        val wechat = settings.findViewById<SwitchView>(R.id.switch_rescue_wx)
        // With no official account bound, tapping the wx switch shows an explaining dialog instead
        // of turning it on.
        wechat.performClick()
        tapInDialog("未绑定公众号", "知道了")
        assertFalse(wechat.isOpened)
        // The switch stays off, and the backend holds false for collisionWechat.
        assertEquals(false, store.messageControl["collisionWechat"])
    }

    @Test
    fun feedbackIsSentAndListedInTheHistory() {
        tap(mine(home()), "意见反馈")
        val feedback = follow(FeedbackActivity::class.java)
        tap(feedback, "提交")
        // Submitting with no problem type chosen is refused with a toast.
        waitUntil("type check") { lastToast() == "请选择问题类型" }
        tap(feedback, "体验建议")
        feedback.findViewById<EditText>(R.id.et_input).setText("列表加载可以更快")
        Thread.sleep(1100) // the submit button takes one tap a second
        tap(feedback, "提交")
        follow(FeedbackResultActivity::class.java)
        assertEquals("体验建议", backend.db.feedbacks.single().typeName)

        // A new feedback screen is opened directly to reach its history link.
        val again = open(FeedbackActivity::class.java)
        tap(again, "反馈记录")
        val history = follow(FeedbackListActivity::class.java)
        waitUntil("history") { layOut(history); texts(history.window.decorView).contains("列表加载可以更快") }
    }

    /** A photo picked for the card's avatar is cropped, uploaded and saved as the card's head image. */
    @Test
    fun avatarIsPickedCroppedAndUploaded() {
        tap(mine(home()), store.name)
        val card = follow(EditPersonDataActivity::class.java)
        // The value pickPhoto returns is used below as the path that the crop screen hands back.
        val photo = pickPhoto { card.findViewById<View>(R.id.view_portrait).performClick() }
        var crop: Intent? = null
        waitUntil("crop screen") { crop = shadowOf(app).nextStartedActivity; crop != null }
        // Tapping the portrait leads to the crop library's activity.
        assertEquals("com.yanzhenjie.durban.DurbanActivity", crop!!.component!!.className)
        // The crop screen hands back its output files under the crop library's result key.
        val cropped = Intent().putStringArrayListExtra("AlbumCrop.KEY_OUTPUT_IMAGE_LIST", arrayListOf(photo))
        // Delivers the crop result to the card screen as if the crop activity had finished with
        // RESULT_OK.
        shadowOf(card).receiveResult(crop, Activity.RESULT_OK, cropped)
        waitUntil("avatar saved") { lastToast() == "修改头像成功" }
        // The saved head URL must name an object that was uploaded to the backend.
        assertTrue(store.card["cardHeadUrl"]!! in backend.objects)
    }

    /** Feedback with a photo: the picked photo is uploaded and the feedback names it. */
    @Test
    fun feedbackWithAPhotoIsSent() {
        tap(mine(home()), "意见反馈")
        val feedback = follow(FeedbackActivity::class.java)
        tap(feedback, "功能异常")
        feedback.findViewById<EditText>(R.id.et_input).setText("扫码后页面空白")
        val photos = feedback.findViewById<RecyclerView>(R.id.recycler_view_img)
        // The first cell of the photo list is the add tile, and tapping it starts the pick.
        pickPhoto { layOut(feedback); photos.getChildAt(0).performClick() }
        // Afterwards there are two cells: the picked photo, and the add tile after it.
        waitUntil("photo and the add tile") { layOut(feedback); photos.childCount == 2 }
        tap(feedback, "提交")
        follow(FeedbackResultActivity::class.java)
        // The feedback names exactly one picture, and that picture was uploaded.
        assertTrue(backend.db.feedbacks.single().pictures.single() in backend.objects)
    }

    @Test
    fun updateDialogOpensTheDownloadPage() {
        // A latest version above the app's makes the home screen offer an update.
        backend.db.latestVersion = "9.0.0"
        backend.db.updateUrl = "http://download.example/gaia-9.0.0.apk"
        val main = home()
        tapInDialog("问题修复与体验优化", "立即更新")
        var view: Intent? = null
        waitUntil("browser") { view = shadowOf(app).nextStartedActivity; view != null }
        // The update opens the download URL with ACTION_VIEW, as a browser link.
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        assertEquals("http://download.example/gaia-9.0.0.apk", view!!.dataString)
        // Mine's version row shows the app's version with the red dot of the newer one.
        mine(main)
        waitUntil("version row with its dot") {
            layOut(main)
            // The label's parent is taken as the row; it must show the app's version and the
            // visible red dot.
            val row = viewWithText(main.window.decorView, "版本信息")?.parent as? View
            row != null && viewWithText(row, "1.0.0") != null && row.findViewById<View>(R.id.view_red_point).visibility == View.VISIBLE
        }
    }

    @Test
    fun shareShowsTheDownloadLink() {
        backend.db.updateUrl = "http://download.example/gaia.apk"
        val main = mine(home())
        // The update dialog is dismissed with its later button before the Mine items are read.
        tapInDialog("问题修复与体验优化", "以后再说")
        var item: String? = null
        // Matched by its start and end only, so the words in between don't matter.
        waitUntil("share item") { layOut(main); item = texts(main.window.decorView).firstOrNull { it.startsWith("分享") && it.endsWith("给好友") }; item != null }
        tap(main, item!!)
        val share = follow(ShareAppQCImageActivity::class.java)
        // The share screen shows the backend's update URL as its download link.
        assertEquals("http://download.example/gaia.apk", share.findViewById<TextView>(R.id.tv_download_url).text.toString())
    }

    @Test
    fun expiredSessionReturnsToLogin() {
        val main = mine(home())
        // Clearing the server's sessions invalidates the ticket, so the settings screen's next
        // request sends the app to login.
        backend.db.sessions.clear()
        tap(main, "消息推送")
        follow(CommonSettingActivity::class.java)
        follow(LoginActivity::class.java)
        assertEquals("", MMKV.defaultMMKV().getString("MMKV_KEY_OF_TICKET", ""))
    }

    // ---- helpers ----

    private fun visibleView(activity: FragmentActivity): View =
        activity.supportFragmentManager.fragments.first { it.isVisible }.requireView()

    /** Switches the home screen to the Mine tab. */
    private fun mine(main: Activity): Activity {
        // Drains the looper first so the home screen's queued work has run before the tab is
        // tapped.
        waitUntil { true }
        tap(main, "我的")
        return main
    }

    private fun accountSecurity(): Activity {
        tap(mine(home()), "账号与安全")
        return follow(AccountSecurityActivity::class.java)
    }

    /**
     * Depth-first: each child is taken if it is an EditText, otherwise searched in turn;
     * runCatching turns a subgroup without one into null so the search moves on, and the outer
     * firstNotNullOf throws when the whole group has none.
     */
    private fun firstEdit(group: ViewGroup): EditText = (0 until group.childCount).map { group.getChildAt(it) }
        .firstNotNullOf { it as? EditText ?: (it as? ViewGroup)?.let { g -> runCatching { firstEdit(g) }.getOrNull() } }
}

/** Waits for a shown dialog with [message] and taps its [button]. */
fun GaiaTest.tapInDialog(message: String, button: String) {
    var dialog: Dialog? = null
    waitUntil("dialog \"$message\"") {
        // Searches every shown dialog, newest first, for one whose visible texts hold the message
        // under findText's rule.
        dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && findText(it.window!!.decorView, message) != null }
        dialog != null
    }
    // The button is found with the same rule, and the tap then climbs to its clickable ancestor.
    var v = findText(dialog!!.window!!.decorView, button)!!
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    waitUntil { true }
}

/** The visible view showing [text] (or, for a message, containing it) under [root]. */
fun findText(root: View, text: String): View? = when {
    // Only each view's own visibility is checked here, not its ancestors'.
    root.visibility != View.VISIBLE -> null
    // A text of at least 4 characters may also match inside a longer text, so "确定退出" finds a
    // longer message, while the 1-character "是" must match exactly and never hits a text that
    // merely contains it.
    root is TextView && (root.text?.toString() == text || (text.length >= 4 && root.text?.contains(text) == true)) -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
    else -> null
}
