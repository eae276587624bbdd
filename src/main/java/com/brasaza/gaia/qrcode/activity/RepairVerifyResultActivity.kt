package com.brasaza.gaia.qrcode.activity

import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.qrcode.fragment.RepairVerifySuccessFragment
import com.brasaza.gaia.qrcode.model.SubsidyCheckResult

class RepairVerifyResultActivity : BaseActivity() {

    private val layoutId: Int = R.layout.activity_subsidy_verify_result

    override fun getLayoutId(): Int = layoutId
    private val successFragment: RepairVerifySuccessFragment by lazy { RepairVerifySuccessFragment() }
    /**
     * Read lazily from the launch bundle on first access, so it is null when the bundle holds no
     * result under this key.
     */
    private val checkResult: SubsidyCheckResult? by lazy {
        this.getBundle()
            .getParcelable<SubsidyCheckResult>("KEY_REPAIR_VERIFY_RESULT")
    }

    override fun initView() {
        super.initView()
        getToolbarConfig().apply {
            setTitle("二维码核销")
            refresh()
        }
        // With no result, no fragment is attached and only the titled toolbar is shown.
        if (checkResult == null) {
            return
        }
        checkResult?.let {
            if (checkResult?.failReason.isNullOrEmpty()) {
                successFragment.setCheckResult(it)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.content_layout, successFragment)
                    .commit()
            } else {
                successFragment.setCheckResult(it)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.content_layout, successFragment)
                    .commit()
            }
        }
    }

    companion object {

    }
}
