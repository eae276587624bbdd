/*
 * Shows a coupon passed in through the launching intent and lets the user confirm verifying it.
 * initView fills the views from the coupon and wires the verify button to vm.verifyCoupon with the
 * coupon number. initObserver then follows vm.verifyState: it shows a progress dialog while
 * loading, opens CouponVerifyResultActivity on success and hands failures to ErrorHandler. The
 * toolbar title is assigned before super.onCreate runs.
 */
package com.brasaza.gaia.qrcode.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.qrcode.model.Coupon
import com.brasaza.gaia.qrcode.viewmodel.CouponVM
import kotlinx.android.synthetic.main.activity_coupon_verify_confirm.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ErrorHandler
import unnamed.DateUtils.convertDateFormat
import unnamed.NumberUtils.formatDecimal
import unnamed.singleClick
import unnamed.SpanUtils.setSpanText
import unnamed.DateUtils.toDateTimeText

class CouponVerifyConfirmActivity : BaseActivity() {
    override val layoutId = R.layout.activity_coupon_verify_confirm

    private val vm by viewModel<CouponVM>()

    /**
     * If the intent carries no coupon, a default Coupon() is used instead, so binding never sees
     * null and a null couponNo is sent as an empty string.
     */
    private val coupon by lazy { bundle.getParcelable<Coupon>("KEY_OF_INTENT_COUPON") ?: Coupon() }

    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.title = "核销确认"
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        bindCouponInfo()
        btn_verify.singleClick { vm.verifyCoupon(coupon.couponNo.orEmpty()) }
        btn_back.singleClick { onBackPressed() }
        // pay is compared with true, so a null value hides the icon and label the same way false
        // does.
        iv_pay_coupon.isVisible = coupon.pay == true
        tv_pay_coupon.isVisible = coupon.pay == true
    }

    @SuppressLint("SetTextI18n")
    private fun bindCouponInfo() {
        tv_name.text = coupon.name ?: "--"
        tv_phone.text = coupon.phone ?: "--"
        tv_date.text = "领取时间 ${coupon.receiveTime.toDateTimeText()}"
        tv_vin.isVisible = !coupon.vin.isNullOrBlank()
        // The text is set even when the view is hidden for a blank vin.
        tv_vin.text = "仅限 ${coupon.vin} 车辆使用"

        tv_coupon_des.text = coupon.couponName
        // Each bound falls back to "--" on its own, so a missing end date still shows the
        // formatted start date.
        tv_coupon_date.text = "有效期：${coupon.useValidTime?.convertDateFormat(to = "yyyy.MM.dd")
                ?: "--"}-${coupon.useInvalidTime?.convertDateFormat(to = "yyyy.MM.dd") ?: "--"}"

        // A null discount becomes "--", whose length of 2 picks size 26; a value such as "1234.56"
        // has length 7 and picks 14.
        val couponValue = formatDecimal(coupon.discount) ?: "--"
        // Longer values get a smaller title text size
        val titleSize = when (couponValue.length) {
            in 0..4 -> 26
            in 5..8 -> 14
            in 9..12 -> 12
            else -> 10
        }
        var couponUnit = "--"
        var couponSub = "--"
        // A couponType other than 1, 2 or 3, including null, leaves both texts as "--" and the
        // background unchanged.
        when (coupon.couponType) {
            1 -> {
                couponUnit = "元"
                cons_coupon.setBackgroundResource(R.mipmap.ic_coupon_red)
                couponSub = "满${formatDecimal(coupon.amount) ?: "--"}抵扣"
            }
            2 -> {
                couponUnit = "折"
                cons_coupon.setBackgroundResource(R.mipmap.ic_coupon_yellow)
                couponSub = "满${formatDecimal(coupon.amount) ?: "--"}使用"
            }
            3 -> {
                // A null measureUnit leaves the title as the value followed by a lone space.
                couponUnit = coupon.measureUnit ?: ""
                cons_coupon.setBackgroundResource(R.mipmap.ic_coupon_blue)
                couponSub = coupon.serviceName ?: "--"
            }
        }
        // Builds one text from two spans, the value at titleSize and the unit at size 12.
        tv_coupon_title.setSpanText {
            append(couponValue)
            setSize(titleSize, true)
            append(" $couponUnit")
            setSize(12, true)
        }
        tv_coupon_sub_title.text = couponSub
    }


    override fun initObserver() {
        super.initObserver()
        observe(vm.verifyState) { state: LoadState ->
            if (state is LoadState.Loading) {
                showProgress()
            }
            if (state is LoadState.Loaded) {
                dismissProgress()
                val intent = Intent(this, CouponVerifyResultActivity::class.java)
                // CLEAR_TOP removes any activities above an existing result screen in the task and
                // brings that screen forward.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
                finish()
            }
            if (state is LoadState.LoadError) {
                dismissProgress()
                ErrorHandler.handleError(state.exception)
            }
        }
    }

}
