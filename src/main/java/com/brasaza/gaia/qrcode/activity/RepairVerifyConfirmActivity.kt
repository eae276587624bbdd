/*
 * Shows a confirmation screen for redeeming a scanned repair subsidy code. Scan and subsidy
 * details are read from the activity's bundle and shown on a card. On confirm, a dialog asks the
 * user to check the current store, and then the view model's checkRepairInfo is called. The view
 * model's checkRepairInfoState drives a progress indicator. On success it opens
 * RepairVerifyResultActivity with the result, and on failure it shows an error dialog. The store
 * name comes from the session's store-type org whose id matches lastLoginOrgId, and the
 * switch-store banner is refreshed on every resume.
 */
package com.brasaza.gaia.qrcode.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.brasaza.gaia.R
import com.brasaza.gaia.account.SelectShopActivity
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.qrcode.model.QRCodeScanInfo
import com.brasaza.gaia.qrcode.model.SubsidyCheckResult
import com.brasaza.gaia.qrcode.model.SubsidyInfo
import com.brasaza.gaia.qrcode.viewmodel.QRCodeVM

import org.koin.androidx.viewmodel.ext.android.viewModel

import unnamed.AnalyticsTracker
import unnamed.DateUtils
import unnamed.showLoadErrorDialog
import unnamed.SubsidyType
import unnamed.ToastHelper
import unnamed.UserSession

class RepairVerifyConfirmActivity : BaseActivity() {

    companion object

    /**
     * Both values are read lazily from the bundle on first access and are null when the extra is
     * absent; showConfirmDialog checks both before any request is sent.
     */
    private val scanInfo: QRCodeScanInfo? by lazy { bundle.getParcelable<QRCodeScanInfo>("KEY_OF_SCAN_INFO") }
    private val subsidyInfo: SubsidyInfo? by lazy { bundle.getParcelable<SubsidyInfo>("KEY_OF_SUBSIDY_INFO") }

    private val viewModel: QRCodeVM by viewModel()

    override val layoutId = R.layout.activity_subsidy_verify_confirm

    override fun initView() {
        super.initView()

        toolbarConfig.apply {
            title = "核销确认"
            refresh()
        }

        AnalyticsTracker.track("app_qr_verify", "app_qr_verify_confirm_page", "app_click_coupon_verify_page")

        // Clicks within 1000 ms of the last handled one are ignored
        var lastConfirmClickTime = 0L
        findViewById<GaiaButton>(R.id.btn_confirm_check).setOnClickListener {
            if (System.currentTimeMillis() - lastConfirmClickTime > 1000L) {
                lastConfirmClickTime = System.currentTimeMillis()
                AnalyticsTracker.track("app_qr_verify", "app_qr_verify_confirm_page", "app_click_coupon_verify_check")

                showConfirmDialog()
            }
        }

        // Same 1000 ms throttle as the confirm button, but with its own timestamp, so a confirm
        // click never blocks a back click.
        var lastBackClickTime = 0L
        findViewById<TextView>(R.id.btn_back).setOnClickListener {
            if (System.currentTimeMillis() - lastBackClickTime > 1000L) {
                lastBackClickTime = System.currentTimeMillis()
                AnalyticsTracker.track("app_qr_verify", "app_qr_verify_confirm_page", "app_click_coupon_verify_back")
                onBackPressed()
            }
        }

        // The equity type travels inside a nested bundle under KEY_OF_PARA_BUNDLE; the store
        // picked there is picked up when updateSwitchShop runs again in onResume.
        findViewById<TextView>(R.id.btn_switch_shop).setOnClickListener {
            val params = Bundle()
            params.putString("KEY_OF_EQUITY_TYPE", subsidyInfo?.equityType)
            val intent = Intent(this, SelectShopActivity::class.java)
            intent.putExtra("KEY_OF_PARA_BUNDLE", params)
            startActivity(intent)
        }
    }

    override fun initData() {
        super.initData()

        // bindSubsidyInfo accepts a null value and fills each field with a "--" placeholder
        // instead.
        subsidyInfo.let {
            bindSubsidyInfo(it)
        }
    }

    override fun initObserver() {
        super.initObserver()

        // Loading shows the progress indicator, while Loaded and LoadError each dismiss it before
        // handling the outcome.
        observe(viewModel.checkRepairInfoState) { state ->
            if (state is LoadState.Loading) {
                showProgress()
            }
            if (state is LoadState.Loaded) {
                dismissProgress()
                // The check result is forwarded to the result screen in a nested bundle, under the
                // same outer key the store picker uses.
                val result = state.data<SubsidyCheckResult?>() as SubsidyCheckResult
                val params = Bundle()
                params.putParcelable("KEY_REPAIR_VERIFY_RESULT", result)
                val intent = Intent(this, RepairVerifyResultActivity::class.java)
                intent.putExtra("KEY_OF_PARA_BUNDLE", params)
                startActivity(intent)
            }
            if (state is LoadState.LoadError) {
                dismissProgress()
                showLoadErrorDialog(state, this, null)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the return from SelectShopActivity, so the banner shows
        // whichever store lastLoginOrgId now points to.
        updateSwitchShop()
    }

    private fun showConfirmDialog() {
        // A null scanInfo also stops here, because the safe call yields null and isNullOrEmpty
        // treats that as empty.
        if (scanInfo?.checkCode.isNullOrEmpty()) {
            ToastHelper.show("无法核销，核销券码为空")
            return
        }

        if (subsidyInfo == null) {
            ToastHelper.show("无法核销，获取核销信息失败")
            return
        }

        // The current store is the first org whose type is the store key and whose orgId equals
        // the session's lastLoginOrgId; this is the same lookup updateSwitchShop uses.
        val shopName = UserSession.userInfo?.orgs?.firstOrNull { org ->
            org.orgType == UserOrgType.STORE.key && org.orgId == UserSession.userInfo?.lastLoginOrgId
        }

        KAlertDialog.show(this) {
            title = "请确认核销店是否为"
            message = "【${shopName?.orgName}】"
            negativeText = "不是，我要修改"
            positiveText = "正确"
        }.onPositiveButtonClick {
            // The request is sent only from the positive button. Reaching this line means the
            // earlier checkCode check passed, so scanInfo is non-null here.
            viewModel.checkRepairInfo(scanInfo!!)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindSubsidyInfo(subsidyInfo: SubsidyInfo?) {
        // The icon and the title both come from the SubsidyType entry whose key equals equityType;
        // with no match the icon resource is 0 and the title is null.
        findViewById<ImageView>(R.id.ic_icon).setImageResource(SubsidyType.allTypes.find { it.key == subsidyInfo?.equityType }?.getIconRes() ?: 0)
        findViewById<TextView>(R.id.ic_title).setText(SubsidyType.allTypes.find { it.key == subsidyInfo?.equityType }?.label)

        val beginServiceTime = subsidyInfo?.beginServiceTime?.let { DateUtils.toDateText(it) }
        val endServiceTime = subsidyInfo?.endServiceTime?.let { DateUtils.toDateText(it) }
        // "--" is shown only when both dates are missing or empty; otherwise the two formatted
        // dates are joined with a hyphen.
        val serviceDate = if (beginServiceTime.isNullOrEmpty() && endServiceTime.isNullOrEmpty()) {
            "--"
        } else {
            "$beginServiceTime-$endServiceTime"
        }
        findViewById<TextView>(R.id.ic_service_day).setText("服务期限 $serviceDate")
        findViewById<TextView>(R.id.ic_content_vin).setText(subsidyInfo?.vin ?: "--")
        findViewById<TextView>(R.id.ic_content_plate).setText(subsidyInfo?.plateNumber ?: "--")
        // Brand, series and type are concatenated with no separator between them.
        findViewById<TextView>(R.id.ic_content_type).setText(
            "${subsidyInfo?.vehicleBrand}${subsidyInfo?.vehicleSerial}${subsidyInfo?.vehicleType}"
        )

        updateSwitchShop()
    }

    @SuppressLint("SetTextI18n")
    private fun updateSwitchShop() {
        // A missing user or a missing flag counts as false, which hides the whole switch-store
        // block.
        val canSwitch = UserSession.userInfo?.canSwitch ?: false
        if (canSwitch) {
            findViewById<ConstraintLayout>(R.id.view_switch_shop).setVisibility(View.VISIBLE)

            val shopNameTips = SpannableStringBuilder().apply {
                append("当前核销店铺为：")
                val shopName = UserSession.userInfo?.orgs?.firstOrNull { org ->
                    org.orgType == UserOrgType.STORE.key && org.orgId == UserSession.userInfo?.lastLoginOrgId
                }
                append(SpannableString(shopName?.orgName.toString()).apply {
                    // The span runs from 0 to the length of the org name, so only the name after
                    // the fixed prefix is colored; when there is no name, the length is 0.
                    setSpan(ForegroundColorSpan(getColor(R.color.red_1)), 0, shopName?.orgName?.length ?: 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                })
            }
            findViewById<TextView>(R.id.tc_shop_name).text = shopNameTips
        } else {
            findViewById<ConstraintLayout>(R.id.view_switch_shop).setVisibility(View.GONE)
        }
    }
}
