/*
 * Screen shown after a failed verification that displays the failure reason from a
 * SubsidyCheckResult and offers rescan and back-to-home buttons with 1000 ms debounced listeners.
 * setResult should run before initArguments reads checkResult; otherwise the label shows "null" as
 * the reason.
 */
package com.brasaza.gaia.qrcode.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brasaza.gaia.R
import com.brasaza.gaia.qrcode.model.SubsidyCheckResult
import kotlinx.android.synthetic.main.fragment_repair_verify_failed.*
import unnamed.BaseFragment

/**
 * 核销失败界面
 */
class RepairVerifyFailedFragment : BaseFragment() {

    /** 核销结果 */
    private var checkResult : SubsidyCheckResult ?= null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_repair_verify_failed, container, false)
        return rootView
    }

    @SuppressLint("SetTextI18n")
    override fun initArguments() {
        super.initArguments()
        ic_failed_reason.text =
            "失败原因: " + checkResult?.failReason

        btn_rescan.setOnClickListener (ScanAgainClickListener(1000L, 0L, this))

        btn_back.setOnClickListener (BackClickListener(1000L, 0L, this))
    }

    /**
     * Only stores the result; the label is set in initArguments, so a later call leaves it
     * unchanged.
     */
    fun setResult(result: SubsidyCheckResult) {
        checkResult = result
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
