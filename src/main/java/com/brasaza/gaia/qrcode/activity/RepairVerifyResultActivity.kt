/*
 * Shows the outcome of a repair verification. It reads a SubsidyCheckResult from the activity
 * bundle, sets the toolbar title, and puts a success or failure fragment into content_layout
 * depending on whether the result carries a fail reason. Nothing is shown when no result was
 * passed.
 */
package com.brasaza.gaia.qrcode.activity

import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.qrcode.fragment.RepairVerifyFailedFragment
import com.brasaza.gaia.qrcode.fragment.RepairVerifySuccessFragment
import com.brasaza.gaia.qrcode.model.SubsidyCheckResult

class RepairVerifyResultActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_subsidy_verify_result
    private val successFragment: RepairVerifySuccessFragment by lazy { RepairVerifySuccessFragment() }
    /**
     * Read once, on first access, from the bundle under the result key. It is null when that entry
     * is missing.
     */
    private val checkResult: SubsidyCheckResult? by lazy {
        this.bundle
            .getParcelable<SubsidyCheckResult>("KEY_REPAIR_VERIFY_RESULT")
    }

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "二维码核销"
            refresh()
        }
        if (checkResult == null) {
            return
        }
        checkResult?.let {
            // A null or empty failReason counts as success. Any non-empty text routes to the
            // failure fragment.
            if (checkResult?.failReason.isNullOrEmpty()) {
                successFragment.setResult(it)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.content_layout, successFragment)
                    .commit()
            } else {
                // The failure fragment is created fresh on each call, while the success fragment
                // is one lazily cached instance.
                val failedFragment = RepairVerifyFailedFragment().apply { setResult(it) }
                supportFragmentManager.beginTransaction()
                    .replace(R.id.content_layout, failedFragment)
                    .commit()
            }
        }
    }

    companion object {

    }
}
