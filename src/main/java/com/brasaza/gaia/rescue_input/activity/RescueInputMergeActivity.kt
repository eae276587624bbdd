/*
 * Lets the user decide whether a pushed clip-analysis result describes the same accident as one of
 * the existing clues. The pushed result and the clue list come from the launch bundle. The user
 * either picks one old clue and merges, or submits the result as separate. Both buttons send the
 * result through the view model's mergeRescueInput, and one observer on mergeState handles every
 * outcome. The isMerging flag, set just before each submit, tells that observer which success
 * message to pass to the result screen.
 */
package com.brasaza.gaia.rescue_input.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.model.RescueClipAnalysisResult
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue_input.adapter.RescueMergeListAdapter
import com.brasaza.gaia.rescue_input.model.RescueInputAddResult
import com.brasaza.gaia.rescue_input.model.RescueInputResult
import com.brasaza.gaia.rescue_input.viewmodel.RescueInputVM

import kotlinx.android.synthetic.main.activity_rescue_input_merge.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import unnamed.ClaimParty
import unnamed.LongLiveDataHolder2
import unnamed.postEvent
import unnamed.RescueClipResultBinder
import unnamed.ToastHelper

class RescueInputMergeActivity : BaseActivity() {

    companion object {
        private const val KEY_OF_CLIP_ANALYSIS_RESULT = "KEY_OF_CLIP_ANALYSIS_RESULT"
        private const val KEY_OF_ADD_RESULT = "KEY_OF_ADD_RESULT"
        private const val KEY_OF_FROM_TYPE = "KEY_OF_FROM_TYPE"
    }

    /**
     * Resolves to null when the key is missing or the parcel is not a RescueClipAnalysisResult,
     * and every use is null-guarded; for example, neither button submits anything when this is
     * null.
     */
    private val analysisResult: RescueClipAnalysisResult? by lazy { bundle.getParcelable<Parcelable>(KEY_OF_CLIP_ANALYSIS_RESULT) as? RescueClipAnalysisResult }
    private val addResult: RescueInputAddResult? by lazy { bundle.getParcelable<Parcelable>(KEY_OF_ADD_RESULT) as? RescueInputAddResult }
    /**
     * When the caller passes no origin, this falls back to FromType.Default. It is only forwarded
     * to the result screen, which uses it to choose its buttons.
     */
    private val fromType: Int by lazy { bundle.getInt(KEY_OF_FROM_TYPE, RescueInputActivity.FromType.Default.code) }
    override val layoutId get() = R.layout.activity_rescue_input_merge

    private val adapter by lazy { RescueMergeListAdapter() }

    private val viewModel: RescueInputVM by viewModel()

    //选中的id
    private var selectedClueId: String? = null

    //是否合并
    private var isMerging = false
    override fun initView() {
        super.initView()
        disableRefreshLayout()
        toolbarConfig.title = "请确认是否为同一事故"
        toolbarConfig.refresh()

        //初始化
        recycler_view.adapter = adapter
        // Keeps exactly one item checked. Tapping the already-selected clue does nothing.
        // Otherwise the old item is unchecked by id, the new one is checked, and the whole list is
        // redrawn.
        adapter.setOnItemClickListener { _, _, position ->
            val clueId = (adapter.data[position] as RescueInputResult).id
            if (clueId == selectedClueId) {
                //不处理
                return@setOnItemClickListener
            }
            val oldSelected = adapter.data.firstOrNull { (it as RescueInputResult).id == selectedClueId } as RescueInputResult?
            oldSelected?.viewIsChecked = false
            val newSelected = adapter.data.firstOrNull { (it as RescueInputResult).id == clueId } as RescueInputResult?
            newSelected?.viewIsChecked = true
            adapter.notifyDataSetChanged()
            selectedClueId = clueId
        }

        btn_not_same.setOnClickListener {
            submitNotSame()
        }
        btn_merge.setOnClickListener {
            submitMerge()
        }
        // The section title shows the insurer label only when the result's source equals the
        // INSURANCE_COMPANY key. Any other source, including a null result, gets the third-party
        // label.
        tv_result_title.text = if (analysisResult?.source == ClaimParty.INSURANCE_COMPANY.key) {
            "保险公司推送信息"
        } else {
            "第三方推送信息"
        }
    }

    override fun initData() {
        super.initData()
        //第三方信息bind
        RescueClipResultBinder(view_third_info).bindResult(analysisResult)
        //OldClues默认选中
        if (addResult?.oldClues?.size == 1) {
            // With exactly one candidate clue, it is checked in advance so Merge works without a
            // tap. With zero or several candidates nothing is selected, and submitMerge does
            // nothing until the user picks one.
            val selected = addResult?.oldClues?.first()
            selected?.viewIsChecked = true
            selectedClueId = selected?.id
        }
        adapter.setNewData(addResult?.oldClues)
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.mergeState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                // A Loaded state whose data is not an Int id counts as a failed submit: it shows a
                // toast, opens no result screen and posts no event.
                val clueId = it.data() as Int?
                if (clueId == null) {
                    ToastHelper.show("提交失败")
                    return@observe
                }
                // isMerging was set by the last submit call, so it reflects which button started
                // this request.
                if (isMerging) {
                    //合并
                    val b = Bundle()
                    b.putString(RescueInputMergeResultActivity.KEY_OF_TITLE, "合并成功")
                    b.putString(RescueInputMergeResultActivity.KEY_OF_MESSAGE, "碰撞线索数据合并成功！")
                    b.putString(RescueInputMergeResultActivity.KEY_OF_CLUE_ID, clueId.toString())
                    b.putInt(RescueInputMergeResultActivity.KEY_OF_FROM_TYPE, fromType)
                    val intent = Intent(this@RescueInputMergeActivity, RescueInputMergeResultActivity::class.java)
                    intent.putExtra("KEY_OF_PARA_BUNDLE", b)
                    startActivity(intent)
                } else {
                    //未合并
                    val b = Bundle()
                    b.putString(RescueInputMergeResultActivity.KEY_OF_TITLE, "提交成功")
                    b.putString(RescueInputMergeResultActivity.KEY_OF_MESSAGE, "碰撞线索手动录入成功！")
                    b.putString(RescueInputMergeResultActivity.KEY_OF_CLUE_ID, clueId.toString())
                    b.putInt(RescueInputMergeResultActivity.KEY_OF_FROM_TYPE, fromType)
                    val intent = Intent(this@RescueInputMergeActivity, RescueInputMergeResultActivity::class.java)
                    intent.putExtra("KEY_OF_PARA_BUNDLE", b)
                    startActivity(intent)
                }
                // Posted only after a successful submit with a non-null id, so other observers of
                // clueSubmitted can react to the new or merged clue.
                LongLiveDataHolder2.clueSubmitted.postEvent()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    private fun submitNotSame() {
        val saveEntity = analysisResult?.copy()
        // Setting clueId to null on the copy submits the result without tying it to any existing
        // clue.
        saveEntity?.clueId = null
        if (saveEntity != null) {
            isMerging = false
            viewModel.mergeRescueInput(saveEntity)
        }
    }

    private fun submitMerge() {
        // Merging needs a target clue. Without a selection the tap is ignored, and no progress
        // dialog or feedback appears.
        if (selectedClueId == null) return
        val saveEntity = analysisResult?.copy()
        saveEntity?.clueId = selectedClueId
        if (saveEntity != null) {
            isMerging = true
            viewModel.mergeRescueInput(saveEntity)
        }
    }
}
