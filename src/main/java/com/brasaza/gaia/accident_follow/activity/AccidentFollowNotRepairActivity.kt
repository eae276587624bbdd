/*
 * Records why a followed-up accident reached the shop but was not repaired. The user picks one
 * reason from a single-select flex label list and may type a remark, and submit validates both.
 * The result is written into the model that came in the launching bundle and handed to the view
 * model. The view model's arriveState drives the observer: it shows progress while loading. On
 * success, or on error code 140401 or 140402, it posts the follow-list refresh event, opens the
 * accident follow list and finishes this screen.
 */
package com.brasaza.gaia.accident_follow.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Parcelable
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.JustifyContent
import com.brasaza.gaia.R
import com.brasaza.gaia.accident_follow.model.AccidentFollowUpdateCheckModel
import com.brasaza.gaia.accident_follow.viewmodel.AccidentFollowVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.utils.FlexLabelAdapter
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.rescue.manager.RescueNotRepairReasonLayoutManager
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.EditTextUtils
import unnamed.postEvent
import unnamed.KeyboardUtils
import unnamed.NotRepairLabels
import unnamed.TimestampHolder
import unnamed.ToastHelper

/**
 * 事故跟进 到店未维修Activity
 **/
class AccidentFollowNotRepairActivity : BaseActivity() {
    override val layoutId = R.layout.activity_accident_follow_not_repair

    private val flexLabelAdapter by lazy {
        FlexLabelAdapter()
    }

    /**
     * Read lazily from the launching bundle. It is null when the extra is missing or is not an
     * AccidentFollowUpdateCheckModel, and then submitNotRepair returns without calling the view
     * model.
     */
    private val checkedModel by lazy {
        bundle.getParcelable<Parcelable>("KEY_OF_CHECKED_UPLOAD_MODEL") as? AccidentFollowUpdateCheckModel
    }

    private val viewModel by viewModel<AccidentFollowVM>()

    private val labels by lazy {
        NotRepairLabels.labels
    }

    override fun initView() {
        super.initView()
        toolbarConfig.title = "到店未维修"
        toolbarConfig.refresh()
        disableRefreshLayout()
        val btnSubmit = findViewById<GaiaButton>(R.id.btn_submit)
        KeyboardUtils.showHideBottomBtnByKeyboards(this, btnSubmit)
        // 1秒内防止重复点击
        var lastClickTimestamps = 0L
        // The 1-second guard compares against the last accepted click. If a click is accepted at
        // 5000 ms, a click at 5800 gives 4800, which is not above 5000, so it is ignored. A click
        // at 6100 gives 5100, so it passes and moves the mark. Because the mark starts at 0, the
        // first click always passes.
        btnSubmit.setOnClickListener {
            if (System.currentTimeMillis() - 1000 > lastClickTimestamps) {
                lastClickTimestamps = System.currentTimeMillis()
                validateAndSubmit()
            }
        }
        initReasonList()
        val reason = flexLabelAdapter.data.firstOrNull { it.checked }?.id ?: ""
        Log.e("accidentFollow", reason)
    }

    override fun initObserver() {
        super.initObserver()
        // Loading only shows progress. Loaded and LoadError both dismiss it first, so each request
        // that reaches a result closes the progress.
        observe(viewModel.arriveState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                TimestampHolder.followListRefresh.postEvent()
                startActivity(
                    Intent(this, AccidentFollowListActivity::class.java)
                )
                finish()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
                //如果错误码是这几个跳转到事故列表
                if (it.code in arrayOf(140401, 140402)){
                    // For these two codes the screen navigates exactly as on success, after the
                    // error toast has been shown.
                    TimestampHolder.followListRefresh.postEvent()
                    startActivity(
                        Intent(this, AccidentFollowListActivity::class.java)
                    )
                    finish()
                }
            }
        }
    }

    private fun validateAndSubmit() {
        val reason = flexLabelAdapter.data.firstOrNull { it.checked }?.id ?: ""
        // Trimming and removing newlines means a remark made only of spaces or line breaks counts
        // as empty in the check below.
        val otherReason = findViewById<EditText>(R.id.edit_reason).text.toString().trim().replace("\n","")
        if (reason.isEmpty()) {
            ToastHelper.show("请选择不修原因")
            return
        }
        // Only the NOT_REPAIR_TYPE_0 reason requires a remark. Other reasons may be submitted with
        // an empty remark.
        if (reason == "NOT_REPAIR_TYPE_0" && otherReason.isEmpty()) {
            ToastHelper.show("选择其他时，请填写备注")
            return
        }
        submitNotRepair(reason, otherReason)
    }

    private fun submitNotRepair(type: String, remark: String) {
        val model = checkedModel ?: return
        model.notRepairType = type
        model.notRepairRemark = remark
        viewModel.updateAccidentFollowArrived(model)
    }


    @SuppressLint("SetTextI18n")
    private fun initReasonList() {
        val flexLayoutManager = RescueNotRepairReasonLayoutManager(this)
        flexLayoutManager.apply {
            justifyContent = JustifyContent.FLEX_START
            alignItems = AlignItems.CENTER
            flexDirection
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_reason)
        recyclerView.layoutManager = flexLayoutManager
        recyclerView.adapter = flexLabelAdapter
        flexLabelAdapter.setNewData(labels)
        // Keeps at most one label checked. Every other checked label is cleared, then the tapped
        // one is flipped. Tapping the already-checked label therefore leaves none checked, and
        // validateAndSubmit then rejects with the choose-reason toast.
        flexLabelAdapter.setOnItemClickListener { _, _, position ->
            flexLabelAdapter.data.forEachIndexed { index, flexLabel ->
                if (flexLabel.checked && position != index) {
                    flexLabel.checked = false
                    flexLabelAdapter.setData(index, flexLabel)
                }
            }
            flexLabelAdapter.data[position].apply {
                checked = !checked
            }.let {
                flexLabelAdapter.setData(position, it)
            }
        }
        // The counter shows the current length over 140, for example "12/140"; this listener only
        // updates the display.
        EditTextUtils.addTextChangedListener(findViewById<EditText>(R.id.edit_reason)) { text ->
            findViewById<TextView>(R.id.edit_count).text = "${text.length}/140"
        }
    }

    companion object
}
