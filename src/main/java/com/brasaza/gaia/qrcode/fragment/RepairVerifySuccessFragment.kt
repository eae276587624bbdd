/*
 * Shows the success screen after a subsidy QR code is verified. The host passes in a
 * SubsidyCheckResult through setResult, and initArguments later reads it to fill the title and
 * maximum deduction and to wire the detail button. The button ignores rapid repeat taps and opens
 * one of six subsidy detail activities, chosen by the result's equityType, passing the result id
 * inside a nested bundle. setResult has to run before initArguments, since nothing else in this
 * class sets the result.
 */
package com.brasaza.gaia.qrcode.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brasaza.gaia.R
import com.brasaza.gaia.discount_subsidy.activity.DiscountSubsidyDetailActivity
import com.brasaza.gaia.fix_subsidy.activity.FixSubsidyDetailActivity
import com.brasaza.gaia.qrcode.model.SubsidyCheckResult
import com.brasaza.gaia.repair_subsidy.activity.RepairSubsidyDetailActivity
import com.brasaza.gaia.scratch_subsidy.activity.ScratchSubsidyDetailActivity
import com.brasaza.gaia.step_subsidy.activity.StepSubsidyDetailActivity
import com.brasaza.gaia.window_subsidy.activity.WindowSubsidyDetailActivity
import kotlinx.android.synthetic.main.fragment_repair_verify_success.*
import unnamed.AnalyticsTracker
import unnamed.BaseFragment
import unnamed.SubsidyType

class RepairVerifySuccessFragment : BaseFragment() {

    /**
     * Both initArguments and the click listener read this field when they run, so a later
     * setResult changes where the button leads. While it is null, every lookup and comparison
     * below sees a null equityType.
     */
    private var checkResult: SubsidyCheckResult? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_repair_verify_success, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun initArguments() {
        super.initArguments()

        // Compares the result's equityType with each SubsidyType key and takes the first match.
        // With no result or no match, type stays null.
        val type: SubsidyType? = SubsidyType.allTypes.find { it.key == checkResult?.equityType }
        val typeLabel: String? = if (type != null) type.label else null
        ic_title.text = "${typeLabel}服务核销成功"//根据服务类型动态展示
        // A missing maxDeduction is shown as 0 rather than printed as null.
        ic_max_amount.text = "${checkResult?.maxDeduction ?: "0"}"

        // The throttle state lives inside this anonymous listener, so each call to initArguments
        // installs a fresh listener with lastClickTime back at 0.
        btn_go_to_repair_detail.setOnClickListener(object : View.OnClickListener {
            private val intervalMs: Long = 1000
            private var lastClickTime: Long = 0

            override fun onClick(v: View) {

                val curClickTime = System.currentTimeMillis()
                // Drops taps within intervalMs of the last accepted tap, and lastClickTime starts
                // at 0, so the first tap always passes. For example, after a tap accepted at t, a
                // tap at t+800 ms is ignored and one at t+1200 ms goes through. Ignored taps do
                // not move lastClickTime.
                if ((curClickTime - lastClickTime) > intervalMs) {
                    lastClickTime = System.currentTimeMillis()
                    // Logged for every accepted tap, even when equityType matches none of the
                    // branches below and nothing is opened.
                    AnalyticsTracker.track("app_qr_verify", "app_qr_verify_s_page", "app_click_coupon_verify_commit")
                    // Each branch pairs one SubsidyType with its detail activity and its own id
                    // key. The id goes into an inner bundle stored under KEY_OF_PARA_BUNDLE, and
                    // activity?. skips the launch when the fragment has no host activity.
                    if (checkResult?.equityType == SubsidyType.STEP.key) {
                        val bundle = Bundle().apply {
                            putString("INTENT_KEY_OF_STEP_ID", checkResult?.id)
                        }
                        val intent = Intent(activity, StepSubsidyDetailActivity::class.java)
                        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        activity?.startActivity(intent)
                    } else if (checkResult?.equityType == SubsidyType.REPAIR.key) {
                        val bundle = Bundle().apply {
                            putString("INTENT_KEY_OF_REPAIR_ID", checkResult?.id)
                        }
                        val intent = Intent(activity, RepairSubsidyDetailActivity::class.java)
                        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        activity?.startActivity(intent)
                    } else if (checkResult?.equityType == SubsidyType.CCWY.key) {
                        val bundle = Bundle().apply {
                            putString("INTENT_KEY_OF_WINDOW_ID", checkResult?.id)
                        }
                        val intent = Intent(activity, WindowSubsidyDetailActivity::class.java)
                        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        activity?.startActivity(intent)
                    } else if (checkResult?.equityType == SubsidyType.GCWY.key) {
                        val bundle = Bundle().apply {
                            putString("INTENT_KEY_OF_SCRATCH_ID", checkResult?.id)
                        }
                        val intent = Intent(activity, ScratchSubsidyDetailActivity::class.java)
                        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        activity?.startActivity(intent)
                    } else if (checkResult?.equityType == SubsidyType.ZJWY.key) {
                        val bundle = Bundle().apply {
                            putString("INTENT_KEY_OF_DISCOUNT_ID", checkResult?.id)
                        }
                        val intent = Intent(activity, DiscountSubsidyDetailActivity::class.java)
                        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        activity?.startActivity(intent)
                    } else if (checkResult?.equityType == SubsidyType.SXX.key) {
                        val bundle = Bundle().apply {
                            putString("INTENT_KEY_OF_FIX_ID", checkResult?.id)
                        }
                        val intent = Intent(activity, FixSubsidyDetailActivity::class.java)
                        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        activity?.startActivity(intent)
                    }
                }
            }
        })
        // Runs once per initArguments call, when the screen is set up, not when the button is
        // tapped.
        AnalyticsTracker.track("app_qr_verify", "app_qr_verify_s_page", "app_click_coupon_verify_continue")
    }

    /**
     * Must be called before initArguments, which reads the stored result to fill the views.
     */
    fun setResult(result: SubsidyCheckResult) {
        checkResult = result
    }
}
