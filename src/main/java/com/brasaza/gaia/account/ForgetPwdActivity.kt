/*
 * Two-step password recovery screen that puts both step fragments in one container and switches
 * between them by showing and hiding, not by replacing. atFirstStep records which step is visible,
 * and onBackPressed reads it to go from step two back to step one instead of closing the screen.
 * showStepTwo is public so other code can move the flow forward.
 */
package com.brasaza.gaia.account

import android.os.Bundle
import com.brasaza.gaia.R
import com.brasaza.gaia.account.fragments.ForgetPwdStepOneFragment
import com.brasaza.gaia.account.fragments.ForgetPwdStepTwoFragment
import com.brasaza.gaia.core.arch.BaseActivity
import java.util.concurrent.atomic.AtomicBoolean

class ForgetPwdActivity : BaseActivity() {
    override val layoutId = R.layout.activity_forget_pwd

    private val tag = ForgetPwdActivity::class.java.simpleName

    /**
     * Set by showStepOne and showStepTwo.
     */
    private val atFirstStep = AtomicBoolean(true)
    private val stepOneFragment by lazy {
        ForgetPwdStepOneFragment()
    }

    private val stepTwoFragment by lazy {
        ForgetPwdStepTwoFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbarConfig.run {
            title = "找回密码"
            refresh()
        }
        disableRefreshLayout()

        // Both fragments are added once here, so hiding one keeps its view in place.
        val trx = supportFragmentManager.beginTransaction()
        trx.add(R.id.frag_container, stepOneFragment)
        trx.add(R.id.frag_container, stepTwoFragment)
        trx.show(stepOneFragment)
        trx.hide(stepTwoFragment)
        trx.commit()
    }

    override fun onBackPressed() {
        if (atFirstStep.get()) {
            super.onBackPressed()
        } else {
            showStepOne()
        }
    }

    fun showStepTwo() {
        val trx = supportFragmentManager.beginTransaction()
        trx.hide(stepOneFragment)
        trx.show(stepTwoFragment)
        trx.commit()
        // The flag is set as soon as the transaction is committed, before the transaction has run.
        atFirstStep.set(false)
    }

    private fun showStepOne() {
        val trx = supportFragmentManager.beginTransaction()
        trx.show(stepOneFragment)
        trx.hide(stepTwoFragment)
        trx.commit()
        atFirstStep.set(true)
    }

}
