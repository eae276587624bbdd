package com.brasaza.gaia.qrcode

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.EditText
import backend.couponUrl
import backend.equityUrl
import backend.loginUrl
import backend.qr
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

    private fun shows(a: Activity, text: String) = waitUntil("\"$text\" shown") {
        layOut(a); texts(a.window.decorView).any { it.contains(text) }
    }

    private fun dialogShows(text: String) = waitUntil("dialog \"$text\"") {
        ShadowDialog.getLatestDialog()?.let { it.isShowing && texts(it.window!!.decorView).any { t -> t.contains(text) } } == true
    }

    /** Home's scan icon -> the scan screen, which reads [code] as from a scanned picture. */
    private fun scanFromHome(code: String): QRCodeScanActivity {
        val home = home()
        home.findViewById<View>(R.id.img_right_icon).performClick()
        return follow(QRCodeScanActivity::class.java).also { scan(it, code) }
    }

    private fun scan(screen: QRCodeScanActivity, code: String) {
        val camera = screen.supportFragmentManager.fragments.first { it is BaseCaptureFragment } as BaseCaptureFragment
        assertTrue(camera.captureHelper.deliver(code))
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
        val page = input.supportFragmentManager.fragments.first { it.isVisible }.requireView()
        page.findViewById<EditText>(R.id.edit_coupon_code).setText(code)
        page.findViewById<View>(R.id.btn_query).performClick()
        return input
    }

    private fun confirmSubsidy() {
        val confirm = follow(RepairVerifyConfirmActivity::class.java)
        confirm.findViewById<View>(R.id.btn_confirm_check).performClick()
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
        assertTrue(backend.qr.coupons.first { it.couponNo == "C0010000001" }.verified)
    }

    @Test
    fun typedCouponNumberIsRedeemed() {
        typeCode(null, "C0010000002")
        val confirm = follow(CouponVerifyConfirmActivity::class.java)
        shows(confirm, "工时折扣券")
        confirm.findViewById<View>(R.id.btn_verify).performClick()
        follow(CouponVerifyResultActivity::class.java)
        assertTrue(backend.qr.coupons.first { it.couponNo == "C0010000002" }.verified)
    }

    @Test
    fun scannedCheckCodeCreatesTheSubsidy() {
        scanFromHome(backend.equityUrl("QY0000000000000001"))
        confirmSubsidy()
        val result = follow(RepairVerifyResultActivity::class.java)
        shows(result, "服务核销成功")
        assertEquals("QY0000000000000001", backend.qr.verified.single().checkCode)
    }

    @Test
    fun typedCheckCodeCreatesTheSubsidy() {
        typeCode("银杉权益核销码", "QY0000000000000002")
        confirmSubsidy()
        follow(RepairVerifyResultActivity::class.java)
        assertEquals("STEP", backend.qr.verified.single().equityType)
    }

    @Test
    fun expiredCheckCodeShowsTheFailureReason() {
        scanFromHome(backend.equityUrl("QY0000000000000004"))
        confirmSubsidy()
        val result = follow(RepairVerifyResultActivity::class.java)
        shows(result, "服务已过期")
        assertTrue(backend.qr.verified.isEmpty())
    }

    @Test
    fun webLoginIsConfirmedByScan() {
        val url = backend.loginUrl()
        scanFromHome(url)
        val confirm = follow(QRCodeScanLoginConfirmActivity::class.java)
        confirm.findViewById<View>(R.id.btn_confirm_check).performClick()
        follow(MainActivity::class.java)
        assertEquals("CONFIRMED", backend.qr.logins[url.substringAfter("token=")]!!.state)
    }

    @Test
    fun webLoginIsCancelledByScan() {
        val url = backend.loginUrl()
        scanFromHome(url)
        val confirm = follow(QRCodeScanLoginConfirmActivity::class.java)
        confirm.findViewById<View>(R.id.btn_cancel).performClick()
        waitUntil("cancelled") { backend.qr.logins[url.substringAfter("token=")]!!.state == "CANCELLED" }
        waitUntil("screen closed") { confirm.isFinishing }
    }

    @Test
    fun badCodesAreRefusedAndScanningGoesOn() {
        val screen = scanFromHome("not a code")
        dialogShows("无法识别二维码")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_kdialog_positive).performClick()
        backend.qr.coupons.first { it.couponNo == "C0010000003" }.verified = true
        scan(screen, backend.couponUrl("C0010000003"))
        dialogShows("该券已核销")
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
