/*
 * Scans QR codes with a capture fragment and routes each result by the `type` query parameter of
 * the scanned URL to one of three QRCodeVM requests: coupon, equity or login. Three observed load
 * states then show progress, open the matching confirm or failure screen, or show a message
 * dialog. Each dialog resumes scanning when closed. Scanning also resumes in onResume, so it
 * restarts after returning from any opened screen.
 */
package com.brasaza.gaia.qrcode.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.qrcode.model.Coupon
import com.brasaza.gaia.qrcode.model.QRCodeScanInfo
import com.brasaza.gaia.qrcode.model.QRCodeScanLoginURLResult
import com.brasaza.gaia.qrcode.model.SubsidyInfo
import com.brasaza.gaia.qrcode.viewmodel.CouponVM
import com.brasaza.gaia.qrcode.viewmodel.QRCodeVM
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import unnamed.AnalyticsTracker
import unnamed.CancelDialogs
import unnamed.QRCodeCaptureFragment
import unnamed.ViewModelResolver
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.net.URL

class QRCodeScanActivity : BaseActivity() {

    override val isImmersion: Boolean = true
    override var needToolbar: Boolean = false

    /**
     * Set only on a valid subsidy result and passed on to the repair confirm screen.
     */
    private var scanInfo: QRCodeScanInfo? = null

    override val layoutId: Int = R.layout.activity_scan_qr_code

    override fun initView() {
        super.initView()
        disableRefreshLayout()

        initListeners()

        // Puts the lazily created capture fragment into the container. The callback below is
        // attached to the same instance.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, loader)
            .commit()

        loader.codeCallback = { code ->
            handleScanResult(code)
        }

        AnalyticsTracker.track("app_qr_verify", "app_qr_verify_page",
            "app_click_coupon_verify_scan")
    }

    override fun initObserver() {
        super.initObserver()

        // For a Loaded state, the result counts as unreadable when it is null or its token is null
        // or empty. Otherwise the token is passed on to the login confirm screen.
        observe(qrCodeVm.scanLoginState) { load ->
            if (load is LoadState.Loading) {
                showProgress()
            }
            if (load is LoadState.Loaded) {
                dismissProgress()
                val result = load.data<QRCodeScanLoginURLResult>()
                if (result?.token.isNullOrEmpty()) {
                    CancelDialogs.showMessageDialog(this, "无法识别二维码") {
                        loader.getCaptureView().resumeScan()
                    }
                }
                else {
                    val bundle = Bundle().apply {
                        putString("KEY_OF_TOKEN", result?.token)
                    }
                    val intent = Intent(this, QRCodeScanLoginConfirmActivity::class.java)
                    intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    this.startActivity(intent)
                }
            }
            // The failure screen gets the exception message, which may be null.
            if (load is LoadState.LoadError) {
                dismissProgress()
                val bundle = Bundle().apply {
                    putString("KEY_OF_MESSAGE", load.exception?.message)
                }
                val intent = Intent(this, QRCodeScanLoginFailedActivity::class.java)
                intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                this.startActivity(intent)
            }
        }
        observe(qrCodeVm.scanCouponState) { load ->
            if (load is LoadState.Loading) {
                showProgress()
            }
            if (load is LoadState.Loaded) {
                dismissProgress()
                val coupon = load.data<Coupon>()
                // A null coupon shows the dialog. Otherwise the coupon is passed as a Parcelable
                // to the confirm screen.
                if (coupon == null) {
                    CancelDialogs.showMessageDialog(this, "无法识别二维码") {
                        loader.getCaptureView().resumeScan()
                    }
                }
                else {
                    val bundle = Bundle().apply {
                        putParcelable("KEY_OF_INTENT_COUPON", coupon)
                    }
                    val intent = Intent(this, CouponVerifyConfirmActivity::class.java)
                    intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    this.startActivity(intent)
                }

            }
            if (load is LoadState.LoadError) {
                dismissProgress()
                CancelDialogs.showLoadErrorDialog(this, load) {
                    loader.getCaptureView().resumeScan()
                }
            }
        }
        observe(qrCodeVm.scanSubsidyState) { load ->
            if (load is LoadState.Loading) {
                showProgress()
            }
            if (load is LoadState.Loaded) {
                dismissProgress()
                val subsidyInfo = load.data<SubsidyInfo>()
                // Both checkCode and equityType must be non-empty. If either is null or empty, the
                // result is treated as unreadable.
                if (subsidyInfo == null || subsidyInfo.checkCode.isNullOrEmpty() ||
                    subsidyInfo.equityType.isNullOrEmpty()) {
                    CancelDialogs.showMessageDialog(this, "无法识别二维码") {
                        loader.getCaptureView().resumeScan()
                    }
                }
                else {
                    val bundle = Bundle().apply {
                        // Built from the subsidy's own equityType and checkCode, with the source
                        // marked "SCAN".
                        scanInfo = QRCodeScanInfo(subsidyInfo.equityType, subsidyInfo.checkCode,
                            "SCAN")
                        putParcelable("KEY_OF_SCAN_INFO", scanInfo)
                        putParcelable("KEY_OF_SUBSIDY_INFO", subsidyInfo)
                    }
                    val intent = Intent(this, RepairVerifyConfirmActivity::class.java)
                    intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    this.startActivity(intent)
                }
                // Ends handling of this emission. A Loaded state cannot also match the LoadError
                // branch.
                return@observe
            }
            if (load is LoadState.LoadError) {
                dismissProgress()
                CancelDialogs.showLoadErrorDialog(this, load) {
                    loader.getCaptureView().resumeScan()
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Restarts scanning each time the screen returns to the foreground, for example after a
        // confirm screen is closed.
        loader.getCaptureView().resumeScan()
    }

    /**
     * Validates the scanned text in steps: non-empty, parsable as a URL, and an http(s) URL with a
     * non-empty `type`. Any failure shows the dialog and resumes scanning.
     */
    private fun handleScanResult(scanContent: String?) {
        if (scanContent.isNullOrEmpty()) {
            CancelDialogs.showMessageDialog(this, "无法识别二维码") {
                loader.getCaptureView().resumeScan()
            }
            return
        }

        val params : HttpUrl?

        try {
            // The URL constructor throws for text with no known protocol, such as plain digits,
            // which lands in the catch. toHttpUrlOrNull gives null for schemes other than http and
            // https, so `params` and then `type` become null.
            val url = URL(scanContent)
            params = url.toHttpUrlOrNull()
        } catch (e: Exception) {
            CancelDialogs.showMessageDialog(this, "无法识别二维码") {
                loader.getCaptureView().resumeScan()
            }
            return
        }

        val type = params?.queryParameter("type")

        if (type.isNullOrEmpty()) {
            CancelDialogs.showMessageDialog(this, "无法识别二维码") {
                loader.getCaptureView().resumeScan()
            }
            return
        }

        // The match is case-sensitive, so "coupon" falls to the else branch. Each request gets the
        // full scanned string, not just the parsed parameters.
        when (type) {
            "COUPON" -> {
                qrCodeVm.scanCoupon(scanContent)
            }
            "EQUITY" -> {
                qrCodeVm.scanSubsidy(scanContent)
            }
            "LOGIN" -> {
                qrCodeVm.scanLogin(scanContent)
            }
            else -> {
                CancelDialogs.showMessageDialog(this, "无法识别二维码") {
                    loader.getCaptureView().resumeScan()
                }
            }
        }
    }


    // region Listeners
    private fun initListeners() {
        val backImageView: AppCompatImageView = findViewById(R.id.iv_back)
        backImageView.setOnClickListener(object : View.OnClickListener {
            // Kept per listener instance. It starts at 0, so the first click always passes.
            private var lastClickTime: Long = 0
            @SensorsDataInstrumented
            override fun onClick(v: View?) {
                // Ignores back clicks within 1000 ms of the last accepted one. Example: accepted
                // at t, a click at t+800 ms is ignored, while one at t+1200 ms goes back. The
                // tracking call below runs for every click.
                if (System.currentTimeMillis() - lastClickTime > 1000) {
                    lastClickTime = System.currentTimeMillis()
                    onBackPressed()
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }

        })
    }
    // endregion

    // ViewModels
    private val qrCodeVm: QRCodeVM by lazy { ViewModelResolver.getViewModel(this, QRCodeVM::class, null, null) }
    private val couponVm: CouponVM by lazy { ViewModelResolver.getViewModel(this, CouponVM::class, null, null) }

    /**
     * Created once on first access. The same instance receives the transaction, the code callback
     * and every resumeScan call.
     */
    private val loader: QRCodeCaptureFragment by lazy { QRCodeCaptureFragment()}

    companion object
}
