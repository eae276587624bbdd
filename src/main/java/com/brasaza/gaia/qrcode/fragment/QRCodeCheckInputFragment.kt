/*
 * Lets the user type a coupon code by hand and query its subsidy before opening the confirmation
 * screen. initArguments wires the back and query buttons and the length gate on the input.
 * initView observes the view model's load state, driving a progress dialog and an error dialog. On
 * success it packs a QRCodeScanInfo tagged "INPUT" together with the returned SubsidyInfo into a
 * bundle and starts RepairVerifyConfirmActivity.
 */
package com.brasaza.gaia.qrcode.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.qrcode.activity.RepairVerifyConfirmActivity
import com.brasaza.gaia.qrcode.model.QRCodeScanInfo
import com.brasaza.gaia.qrcode.model.SubsidyInfo
import com.brasaza.gaia.qrcode.viewmodel.QRCodeVM
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.CancelDialogs
import unnamed.EditTextUtils
import unnamed.singleClick

class QRCodeCheckInputFragment : BaseFragment() {


    /**
     * Koin's lazy view-model delegate, unwrapped by the getter below, so the QRCodeVM is resolved
     * on first use.
     */
    private val viewModelLazy = viewModel<QRCodeVM>()

    private val viewModel: QRCodeVM
        get() = viewModelLazy.value

    /**
     * Set only when a query loads. It holds the scan info most recently forwarded.
     */
    private var scanInfo: QRCodeScanInfo? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_q_r_code_check_input, container, false)
    }

    override fun initArguments() {
        super.initArguments()
        requireView().findViewById<TextView>(R.id.tv_back).singleClick(1000) {
            AnalyticsTracker.track("app_qr_verify", "app_qr_verify_page", "app_click_coupon_verify_switch_scan")
            // Back records the analytics event and then finishes the whole host activity rather
            // than just leaving this fragment.
            activity?.finish()
        }
        requireView().findViewById<GaiaButton>(R.id.btn_query).singleClick(1000) {
            val couponCode = requireView().findViewById<EditText>(R.id.edit_coupon_code).text.toString()
            // Blank input shows a message dialog instead of querying. The code is uppercased so
            // that lowercase typing is sent in the same form as the value forwarded later.
            if (!couponCode.isBlank()) {
                viewModel.getSubsidyCheckInfo(couponCode.uppercase())
            } else {
                CancelDialogs.showMessageDialog(this@QRCodeCheckInputFragment, "无法识别核销码")
            }
            AnalyticsTracker.track("app_qr_verify", "app_qr_verify_page", "app_click_coupon_verify_query")
        }

        // The query button is only enabled once at least 18 characters are entered
        EditTextUtils.addTextChangedListener(
            requireView().findViewById<EditText>(R.id.edit_coupon_code)
        ) {
            // For example, 17 characters leave the button disabled and 18 enable it. Whitespace
            // counts toward the length, so the isBlank check on click still matters.
            requireView().findViewById<GaiaButton>(R.id.btn_query).isEnabled = it.length >= 18
        }
    }

    override fun initView() {
        super.initView()
        observe(viewModel.subsidyCheckInfoState) {
            if (it is LoadState.Loading) {
                showProgressDialog()
            }
            if (it is LoadState.Loaded) {
                dismissProgressDialog()
                // The data is cast as nullable, so a null result still proceeds to the confirm
                // screen with a null equityType.
                val subsidyInfo = it.data() as SubsidyInfo?
                val equityType = subsidyInfo?.equityType
                // The field is read again at load time and uppercased the same way as in the
                // query.
                val couponCode = requireView().findViewById<EditText>(R.id.edit_coupon_code).text.toString().uppercase()
                scanInfo = QRCodeScanInfo(equityType, couponCode, "INPUT")
                val bundle = Bundle()
                bundle.putParcelable("KEY_OF_SCAN_INFO", scanInfo)
                bundle.putParcelable("KEY_OF_SUBSIDY_INFO", subsidyInfo)
                val intent = Intent(activity, RepairVerifyConfirmActivity::class.java)
                // The two parcelables are nested in one bundle under this extra, so the receiving
                // activity must unpack that bundle first.
                intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                activity?.startActivity(intent)
            }
            if (it is LoadState.LoadError) {
                // The progress dialog is dismissed before the error dialog is shown.
                dismissProgressDialog()
                CancelDialogs.showLoadErrorDialog(this, it)
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
