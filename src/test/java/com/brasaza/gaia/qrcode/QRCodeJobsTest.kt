/*
 * Exercises coupon and subsidy check-code verification, and the web-console login, through the
 * scan screen under Robolectric. Each test checks the backend.qr and backend.subsidy records that
 * the app's requests change. Codes reach the app in two ways: scan() hands a string straight to
 * the capture fragment's view, and typeCode() goes through the manual input screen. A verified
 * check code then passes through confirmSubsidy(), which accepts the confirmation dialog. After
 * that, detailOfVerified() follows the result screen to the subsidy detail and checks the
 * application that was created. Camera permission is granted before every test, so the scan screen
 * opens with its capture fragment.
 */
package com.brasaza.gaia.qrcode

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.EditText
import backend.EQUITY_KINDS
import backend.couponUrl
import backend.equityUrl
import backend.loginUrl
import backend.qr
import backend.subsidy
import com.brasaza.gaia.account.SelectShopActivity
import com.brasaza.gaia.discount_subsidy.activity.DiscountSubsidyDetailActivity
import com.brasaza.gaia.fix_subsidy.activity.FixSubsidyDetailActivity
import com.brasaza.gaia.repair_subsidy.activity.RepairSubsidyDetailActivity
import com.brasaza.gaia.scratch_subsidy.activity.ScratchSubsidyDetailActivity
import com.brasaza.gaia.step_subsidy.activity.StepSubsidyDetailActivity
import com.brasaza.gaia.window_subsidy.activity.WindowSubsidyDetailActivity
import com.brasaza.gaia.GaiaTest
import com.brasaza.gaia.R
import com.brasaza.gaia.main.MainActivity
import com.brasaza.gaia.qrcode.activity.CouponVerifyConfirmActivity
import com.brasaza.gaia.qrcode.activity.CouponVerifyResultActivity
import com.brasaza.gaia.qrcode.activity.QRCodeInputActivity
import com.brasaza.gaia.qrcode.activity.QRCodeScanActivity
import com.brasaza.gaia.qrcode.activity.QRCodeScanLoginConfirmActivity
import com.brasaza.gaia.qrcode.activity.RepairVerifyConfirmActivity
import com.brasaza.gaia.qrcode.activity.RepairVerifyResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.BaseCaptureFragment

/** Jobs 94 to 98: coupons and subsidy check codes verified by scan or by typing, and the web console login by scan. */
class QRCodeJobsTest : GaiaTest() {

    @Before
    fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    /**
     * Lays the window out on every poll before reading its texts, and matches by substring, so a
     * shown text need only contain the sought one.
     */
    private fun shows(a: Activity, text: String) = waitUntil("\"$text\" shown") {
        layOut(a); texts(a.window.decorView).any { it.contains(text) }
    }

    private fun dialogShows(text: String) = waitUntil("dialog \"$text\"") {
        // getLatestDialog is null before any dialog exists; comparing with true turns that case
        // into a failed check instead of an error.
        ShadowDialog.getLatestDialog()?.let { it.isShowing && texts(it.window!!.decorView).any { t -> t.contains(text) } } == true
    }

    /** Home's scan icon -> the scan screen, which reads [code] as from a scanned picture. */
    private fun scanFromHome(code: String): QRCodeScanActivity {
        val home = home()
        // On home, img_right_icon is the scan icon.
        home.findViewById<View>(R.id.img_right_icon).performClick()
        return follow(QRCodeScanActivity::class.java).also { scan(it, code) }
    }

    private fun scan(screen: QRCodeScanActivity, code: String) {
        // The capture fragment is found by type among the screen's fragments, and first throws if
        // none is attached.
        val camera = screen.supportFragmentManager.fragments.first { it is BaseCaptureFragment } as BaseCaptureFragment
        assertTrue(camera.getCaptureView().deliver(code))
        waitUntil { true }
    }

    /** The workbench's 卡券核销 -> scan screen -> 手动输入 -> the given tab of the input screen, its code typed and queried. */
    private fun typeCode(tab: String?, code: String): QRCodeInputActivity {
        val home = home()
        tap(home, "卡券核销")
        val scan = follow(QRCodeScanActivity::class.java)
        scan.findViewById<View>(R.id.input_code).performClick()
        val input = follow(QRCodeInputActivity::class.java)
        if (tab != null) tap(input, tab)
        var found: View? = null
        // A tapped tab is the pager's second page, index 1; with no tab the first page, index 0,
        // is used. The page is looked up inside the poll because the pager builds it after the
        // tap.
        waitUntil("the tab's page") { found = pageView(input, if (tab != null) 1 else 0); found != null }
        val page = found!!
        // Both pages use the same ids for the code field and query button, so these lookups serve
        // either tab.
        page.findViewById<EditText>(R.id.edit_coupon_code).setText(code)
        page.findViewById<View>(R.id.btn_query).performClick()
        return input
    }

    private fun confirmSubsidy() {
        val confirm = follow(RepairVerifyConfirmActivity::class.java)
        confirm.findViewById<View>(R.id.btn_confirm_check).performClick()
        // The dialog names the store the code will be verified for; waiting for that name shows
        // the default store was chosen before the positive button is pressed.
        dialogShows("示例汽车一号店")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_kdialog_positive).performClick()
    }

    @Test
    fun scannedCouponIsRedeemed() {
        scanFromHome(backend.couponUrl("C0010000001"))
        val confirm = follow(CouponVerifyConfirmActivity::class.java)
        shows(confirm, "保养抵扣券")
        confirm.findViewById<View>(R.id.btn_verify).performClick()
        val result = follow(CouponVerifyResultActivity::class.java)
        shows(result, "核销结果")
        // The verified flag on the backend's coupon record proves the request was made, beyond the
        // result screen appearing.
        assertTrue(backend.qr.coupons.first { it.couponNo == "C0010000001" }.verified)
    }

    @Test
    fun typedCouponNumberIsRedeemed() {
        // A null tab keeps the input screen on its first page, where coupon numbers are typed.
        typeCode(null, "C0010000002")
        val confirm = follow(CouponVerifyConfirmActivity::class.java)
        shows(confirm, "工时折扣券")
        confirm.findViewById<View>(R.id.btn_verify).performClick()
        follow(CouponVerifyResultActivity::class.java)
        assertTrue(backend.qr.coupons.first { it.couponNo == "C0010000002" }.verified)
    }

    /** The result's 查看详情 opens [detail], which shows the verified vehicle's plate; its application is to be applied for. */
    private fun detailOfVerified(code: String, title: String, detail: Class<out Activity>, store: String = "1001") {
        val result = follow(RepairVerifyResultActivity::class.java)
        shows(result, "${title}服务核销成功")
        result.findViewById<View>(R.id.btn_go_to_repair_detail).performClick()
        val d = follow(detail)
        // usedBy links the check code to the application its verification created; single() fails
        // if none or several applications have that id.
        val cc = backend.qr.checkCodes.first { it.checkCode == code }
        shows(d, cc.plateNumber)
        val created = backend.subsidy.applications.single { it.id == cc.usedBy }
        // The application's kind is EQUITY_KINDS indexed by the code's equityType, its org id is
        // the store verified for ("1001" unless a test passes another), and its status begins at
        // TO_APPLY.
        assertEquals(listOf(EQUITY_KINDS[cc.equityType], store, "TO_APPLY"), listOf(created.kind, created.orgId, created.status))
    }

    @Test
    fun scannedCheckCodesCreateTheSubsidyOfEachKind() {
        for ((code, title, detail) in listOf(
            Triple("QY0000000000000001", "维修无忧", RepairSubsidyDetailActivity::class.java),
            Triple("QY0000000000000003", "剐蹭补贴", ScratchSubsidyDetailActivity::class.java),
            Triple("QY0000000000000005", "车窗无忧", WindowSubsidyDetailActivity::class.java),
            Triple("QY0000000000000006", "随心修", FixSubsidyDetailActivity::class.java))) {
            // Each pass starts again from home, so one code's screens do not carry over into the
            // next.
            scanFromHome(backend.equityUrl(code))
            confirmSubsidy()
            detailOfVerified(code, title, detail)
        }
    }

    @Test
    fun typedCheckCodeCreatesTheSubsidy() {
        // Tapping the named tab moves to the input screen's second page, where check codes are
        // typed.
        typeCode("银杉权益核销码", "QY0000000000000002")
        confirmSubsidy()
        detailOfVerified("QY0000000000000002", "代步补贴", StepSubsidyDetailActivity::class.java)
    }

    /** The confirmation's 切换 picks the other store, which the application is then held under. */
    @Test
    fun checkCodeIsVerifiedForAnotherStore() {
        scanFromHome(backend.equityUrl("QY0000000000000007"))
        val confirm = follow(RepairVerifyConfirmActivity::class.java)
        confirm.findViewById<View>(R.id.btn_switch_shop).performClick()
        val pick = follow(SelectShopActivity::class.java)
        tap(pick, "示例汽车二号店")
        // The confirmation is pressed only after the picker has finished, so the chosen store has
        // been handed back to it.
        waitUntil("picker closed") { pick.isFinishing }
        confirm.findViewById<View>(R.id.btn_confirm_check).performClick()
        dialogShows("示例汽车二号店")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_kdialog_positive).performClick()
        // "1002" is the org id the application must carry after the switch.
        detailOfVerified("QY0000000000000007", "折价无忧", DiscountSubsidyDetailActivity::class.java, store = "1002")
    }

    @Test
    fun expiredCheckCodeShowsTheFailureReason() {
        scanFromHome(backend.equityUrl("QY0000000000000004"))
        // The confirmation dialog appears for an expired code too; the refusal comes only on the
        // result screen.
        confirmSubsidy()
        val result = follow(RepairVerifyResultActivity::class.java)
        shows(result, "服务已过期")
        // usedBy stays null, because a failed verification creates no application.
        assertEquals(null, backend.qr.checkCodes.first { it.checkCode == "QY0000000000000004" }.usedBy)
    }

    @Test
    fun webLoginIsConfirmedByScan() {
        val url = backend.loginUrl()
        scanFromHome(url)
        val confirm = follow(QRCodeScanLoginConfirmActivity::class.java)
        confirm.findViewById<View>(R.id.btn_confirm_check).performClick()
        follow(MainActivity::class.java)
        // The token is whatever follows "token=" in the URL, and it keys backend.qr.logins; a
        // confirmed login returns the user to the main screen.
        assertEquals("CONFIRMED", backend.qr.logins[url.substringAfter("token=")]!!.state)
    }

    @Test
    fun webLoginIsCancelledByScan() {
        val url = backend.loginUrl()
        scanFromHome(url)
        val confirm = follow(QRCodeScanLoginConfirmActivity::class.java)
        confirm.findViewById<View>(R.id.btn_cancel).performClick()
        // Cancelling marks the login CANCELLED on the backend and also closes the confirmation
        // screen.
        waitUntil("cancelled") { backend.qr.logins[url.substringAfter("token=")]!!.state == "CANCELLED" }
        waitUntil("screen closed") { confirm.isFinishing }
    }

    @Test
    fun badCodesAreRefusedAndScanningGoesOn() {
        // Text that is no known code raises a dialog instead of starting a screen; once the dialog
        // is dismissed, the same scan screen keeps accepting codes.
        val screen = scanFromHome("not a code")
        dialogShows("无法识别二维码")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_kdialog_positive).performClick()
        // Marking the coupon verified on the backend beforehand makes the next scan meet the
        // already-verified refusal.
        backend.qr.coupons.first { it.couponNo == "C0010000003" }.verified = true
        scan(screen, backend.couponUrl("C0010000003"))
        dialogShows("该券已核销")
        // Neither bad code started a screen, so the queue of started activities is empty.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
