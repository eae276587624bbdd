/*
 * Lets the user confirm or cancel a QR-code login using a token read from the activity's bundle.
 * Confirming passes the token to QRCodeVM.checkLogin and records an analytics event, while
 * cancelling calls cancelLogin and leaves the screen. initObserver follows checkLoginState:
 * success opens MainActivity, and an error opens QRCodeScanLoginFailedActivity with the exception
 * message.
 */
package com.brasaza.gaia.qrcode.activity

import android.content.Intent
import android.os.Bundle
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.main.MainActivity
import com.brasaza.gaia.qrcode.activity.QRCodeScanLoginFailedActivity.Companion.KEY_OF_MESSAGE
import com.brasaza.gaia.qrcode.viewmodel.QRCodeVM
import kotlinx.android.synthetic.main.activity_q_r_code_scan_login_confirm.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.LoginAction

class QRCodeScanLoginConfirmActivity : BaseActivity() {

    override val layoutId = R.layout.activity_q_r_code_scan_login_confirm

    /**
     * Read on first access only; it is null when the caller passed no KEY_OF_TOKEN.
     */
    private val token: String? by lazy {
        bundle.getString(KEY_OF_TOKEN)
    }
    private val viewModel: QRCodeVM by viewModel()

    override fun initView() {
        super.initView()
        toolbarConfig.run {
            title = "扫码登录"
            refresh()
        }
        // The lazy property is copied into a local because a delegated property cannot be
        // smart-cast, so after the null check the click lambdas capture a non-null String.
        val token = this.token
        // Without a token there is nothing to confirm or cancel
        token ?: return
        btn_confirm_check.setOnClickListener {
            viewModel.checkLogin(token, LoginAction.CONFIRM_LOGIN)
            AnalyticsTracker.run {
                track("app_qr_verify", "app_qr_verify_page", "sweep_the_login_code")
            }
        }
        btn_cancel.setOnClickListener {
            viewModel.cancelLogin(token)
            onBackPressed()
        }
    }

    override fun initObserver() {
        super.initObserver()
        // Loading shows the progress indicator, and both end states dismiss it before navigating.
        observe(viewModel.checkLoginState) { state ->
            if (state is LoadState.Loading) {
                showProgress()
            }
            if (state is LoadState.Loaded) {
                dismissProgress()
                startActivity(Intent(this, MainActivity::class.java))
                // Finishing removes the confirm step from the back stack.
                finish()
            }
            if (state is LoadState.LoadError) {
                dismissProgress()
                val bundle = Bundle().also {
                    // When the exception is null, a null message is stored.
                    it.putString(KEY_OF_MESSAGE, state.exception?.message)
                }
                // This screen is not finished, so it stays beneath the failure screen.
                startActivity(Intent(this, QRCodeScanLoginFailedActivity::class.java).putExtra("KEY_OF_PARA_BUNDLE", bundle))
            }
        }
    }

    companion object {
        const val KEY_OF_TOKEN = "KEY_OF_TOKEN"
    }
}
