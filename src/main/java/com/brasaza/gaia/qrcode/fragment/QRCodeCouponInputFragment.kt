/*
 * Screen where a coupon code is typed and queried. Text changes enable or disable the query
 * button, and QueryClickListener asks viewModel for coupon info. initView observes couponInfoState
 * and then shows a progress dialog, opens CouponVerifyConfirmActivity with the loaded Coupon, or
 * shows an error dialog. initArguments and initView reach views through synthetic properties, so
 * they need the inflated layout from onCreateView.
 */
package com.brasaza.gaia.qrcode.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brasaza.gaia.R
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.qrcode.activity.CouponVerifyConfirmActivity
import com.brasaza.gaia.qrcode.model.Coupon
import com.brasaza.gaia.qrcode.viewmodel.CouponVM
import kotlinx.android.synthetic.main.fragment_q_r_code_coupon_input.*
import unnamed.BaseFragment
import unnamed.CancelDialogs
import unnamed.EditTextUtils.addTextChangedListener

/**
 * 核销码输入界面
 */
class QRCodeCouponInputFragment : BaseFragment() {

    /** 使用vmProvider之后的viewModel初始化 */
    internal val viewModel: CouponVM by lazy(CouponVMProvider(this))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_q_r_code_coupon_input, container, false)
        return rootView
    }

    override fun initArguments() {
        super.initArguments()
        tv_back.setOnClickListener(CloseClickListener(1000L, 0L, this))
        btn_query.setOnClickListener(QueryClickListener(1000L, 0L, this))
        edit_coupon_code.addTextChangedListener {
            // 核销码至少10位才允许查询
            fun onCodeChanged(code: String) {
                btn_query.apply {
                    // Codes of 10 or more characters enable the button, so a 9-character code
                    // leaves it disabled.
                    isEnabled = code.length >= 10
                }
            }

            onCodeChanged(it)
        }

    }

    override fun initView() {
        super.initView()
        observe(viewModel.couponInfoState) { state ->
            fun onLoadStateChanged(state: LoadState) {
                // Loading shows the progress dialog; Loaded and LoadError both dismiss it before
                // acting.
                if (state is LoadState.Loading) {
                    showProgressDialog()
                }
                if (state is LoadState.Loaded) {
                    //查询成功，跳转到核销确认界面
                    dismissProgressDialog()
                    val coupon = state.data<Coupon?>() as Coupon
                    // The Coupon goes into a bundle as a Parcelable under KEY_OF_INTENT_COUPON,
                    // and the bundle goes into the intent under KEY_OF_PARA_BUNDLE, so the confirm
                    // activity reads both keys.
                    val bundle = Bundle()
                    bundle.putParcelable("KEY_OF_INTENT_COUPON", coupon)
                    val intent = Intent(activity, CouponVerifyConfirmActivity::class.java)
                    intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                    activity?.startActivity(intent)
                }

                if (state is LoadState.LoadError) {
                    dismissProgressDialog()
                    CancelDialogs.showLoadErrorDialog(this, state)
                }
            }

            onLoadStateChanged(state)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
