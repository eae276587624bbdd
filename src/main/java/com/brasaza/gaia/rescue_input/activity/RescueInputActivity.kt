/*
 * Drives a screen for entering an accident clue, either by pasting clipboard text for server-side
 * parsing, by parsing text passed in from a clipboard alert, or by confirming a record built from
 * an SMS. launch stores its arguments in companion fields rather than Intent extras; refreshUi
 * reads those fields when the screen is created and on every new intent. A parse result moves from
 * the view model's analysisState into analysisResult, and showContent then hands it to the
 * embedded RescueInputFragment form. Submitting sends the fragment's edited form to
 * addRescueInputInfo, and the reply opens either a merge screen or a success screen. Deleting runs
 * only in SMS mode; it removes the SMS record, broadcasts clueDeleted and closes the screen.
 */
package com.brasaza.gaia.rescue_input.activity

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAppleAlertDialog
import com.brasaza.gaia.core.model.RescueClipAnalysisResult
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue_input.fragment.RescueInputFragment
import com.brasaza.gaia.rescue_input.model.RescueConfirmSMSModel
import com.brasaza.gaia.rescue_input.model.RescueInputAddResult
import com.brasaza.gaia.rescue_input.viewmodel.RescueInputVM
import kotlinx.android.synthetic.main.activity_rescue_input.*
import unnamed.AnalyticsTracker
import unnamed.ClaimParty
import unnamed.ClipboardUtils
import unnamed.KeyboardUtils
import unnamed.LongLiveDataHolder2
import unnamed.ToastHelper
import unnamed.ViewModelResolver
import unnamed.postEvent

class RescueInputActivity : BaseActivity() {

    companion object {
        /**
         * Arguments go into static companion fields that every instance shares, so the most recent
         * call wins and the values stay set until the next launch. When text is null, clipText
         * falls back to the SMS message, and it becomes null if both are missing.
         */
        fun launch(
            activity: BaseActivity,
            text: String? = null, // 弹窗里的文字
            src: String? = null, // 显示来自哪里
            fromType: FromType? = FromType.Default,
            smsModel: RescueConfirmSMSModel? = null
        ) {
            pendingFromType = fromType
            sourceName = src
            clipText = text ?: smsModel?.msg
            this.smsModel = smsModel
            activity.startActivity(Intent(activity, RescueInputActivity::class.java))
        }

        /**
         * Shown as the source name when ClipAlert text is sent for analysis; it is null in every
         * other mode.
         */
        private var sourceName: String? = null
        private var smsModel: RescueConfirmSMSModel? = null
        private var pendingFromType: FromType? = FromType.Default
        private var clipText: String? = ""
    }

    /**
     * code is sent as an Int under KEY_OF_FROM_TYPE to the merge and result screens, for example 2
     * for RescueSMSConfirmList.
     */
    enum class FromType(val code: Int) {
        Default(0),
        ClipAlert(1),
        RescueSMSConfirmList(2)
    }

    /**
     * The hard cast throws if R.id.fragment_copy is missing or holds another fragment type, so
     * this must not be read before the layout is inflated.
     */
    private val fragment: RescueInputFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.fragment_copy) as RescueInputFragment
    }

    private val viewModel: RescueInputVM by lazy {
        ViewModelResolver.getViewModel(this, RescueInputVM::class, null, null)
    }

    /**
     * Holds either the latest server parse or a result built locally from the SMS model; its smsId
     * is what the delete flow sends.
     */
    private var analysisResult: RescueClipAnalysisResult? = null

    override val layoutId: Int get() {
        return R.layout.activity_rescue_input
    }

    override fun initView() {
        super.initView()
        disableRefreshLayout()

        toolbarConfig.also {
            // The same title rule is repeated in refreshUi, which overwrites this title straight
            // after.
            it.title = when (pendingFromType) {
                FromType.RescueSMSConfirmList -> {
                    "请确认事故信息"
                }

                else -> {
                    "手动录入事故线索"
                }
            }
            it.refresh()
        }

        btn_copy.setOnClickListener {
            val text = ClipboardUtils.getClipboardText(this)
            // A null or empty clipboard only shows a toast and sends no analysis request.
            if (text.isNullOrEmpty()) {
                ToastHelper.show("剪切板无内容，请先复制后再点击")
                return@setOnClickListener
            }
            // clipText is stored before the request so showContent can show the pasted text once
            // parsing finishes; the source is passed as null here.
            clipText = text
            viewModel.getRescueContentAnalysis(text, null)
            AnalyticsTracker.track("collision", "accident_clue_input", "click_paste_and_parse")
        }

        // Only the raw message text is cleared; the form fields in the fragment keep their values.
        btn_clear.setOnClickListener {
            tv_message.text = null
            btn_clear.isEnabled = false
        }

        // The analytics event is recorded even when commitClue sends nothing because the form is
        // invalid.
        btn_commit.setOnClickListener {
            commitClue()
            if (pendingFromType == FromType.RescueSMSConfirmList) {
                AnalyticsTracker.track("collision", "external_accident_clue", "click_submit")
            } else {
                AnalyticsTracker.track("collision", "accident_clue_input", "click_submit")
            }
        }

        btn_delete.setOnClickListener {
            // Confirming deletes only in SMS mode and only with a non-empty smsId; in any other
            // case the positive button makes no request.
            KAppleAlertDialog.show(this) {
                title = "提示"
                message = "确定删除吗?"
                negativeText = "取消"
                positiveText = "确定"
            }.onNegativeButtonClick {
                it.dismiss()
            }.onPositiveButtonClick {
                syncSmsIdIfNeeded()
            }
            // Tracked when the dialog opens, before the user confirms or cancels.
            AnalyticsTracker.track("collision", "external_accident_clue", "click_delete")
        }

        KeyboardUtils.showHideBottomBtnByKeyboards(this, btn_commit)

        // The fragment reports whether the form is currently valid, and that controls whether
        // submit is enabled.
        fragment.setResultCallback {
            btn_commit.isEnabled = it
        }

        refreshUi()
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.analysisState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                // The safe cast turns unexpected data into null, and showContent then fills the
                // form with null.
                analysisResult = it.data() as? RescueClipAnalysisResult
                showContent()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
            }
        }

        // Reply rules: no new id and no old clues means failure; no new id but some old clues
        // opens the merge screen; a new id opens the success screen. For example, newClueId ""
        // with two oldClues leads to merge.
        observe(viewModel.addState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                val response = it.data() as RescueInputAddResult?
                if (response?.newClueId.isNullOrEmpty() && response?.oldClues.isNullOrEmpty()) {
                    // 提交失败
                    ToastHelper.show("提交失败")
                    return@observe
                }

                if (response?.newClueId.isNullOrEmpty()) { // 需要进行合并选择操作
                    Bundle().also { bundle ->
                        bundle.putParcelable("KEY_OF_CLIP_ANALYSIS_RESULT", fragment.buildAnalysisResult())
                        bundle.putParcelable("KEY_OF_ADD_RESULT", response)
                        // A null pendingFromType is sent as Default, code 0.
                        bundle.putInt("KEY_OF_FROM_TYPE", (pendingFromType ?: FromType.Default).code)
                        val intent = Intent(this, RescueInputMergeActivity::class.java)
                        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        startActivity(intent)
                    }
                } else {
                    Bundle().also { bundle ->
                        bundle.putString("KEY_OF_TITLE", "提交成功")
                        bundle.putString("KEY_OF_MESSAGE", "碰撞线索手动录入成功！")
                        bundle.putString("KEY_OF_CLUE_ID", response?.newClueId)
                        bundle.putInt("KEY_OF_FROM_TYPE", (pendingFromType ?: FromType.Default).code)
                        val intent = Intent(this, RescueInputMergeResultActivity::class.java)
                        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        startActivity(intent)
                        // Signals listeners that a clue was added. Listeners on clueDeleted are
                        // told about deletions instead.
                        LongLiveDataHolder2.clueSubmitted.postEvent()
                    }
                }
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
            }
        }

        // On success the screen broadcasts clueDeleted and then finishes, so it is not reused
        // after deletion.
        observe(viewModel.deleteState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                ToastHelper.show("删除成功")
                LongLiveDataHolder2.clueDeleted.postEvent()
                finish()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    /**
     * isInputValid gates the request; invalid input returns quietly because this method shows no
     * message.
     */
    private fun commitClue() {
        if (fragment.isInputValid()) {
            val result = fragment.buildAnalysisResult()
            viewModel.addRescueInputInfo(result)
        }
    }

    /**
     * Only SMS-confirmation entries have a server record to delete, keyed by the smsId taken from
     * the SMS model.
     */
    private fun syncSmsIdIfNeeded() {
        if (pendingFromType == FromType.RescueSMSConfirmList) {
            analysisResult?.smsId?.takeIf { it.isNotEmpty() }?.let { id ->
                viewModel.deleteRescueConfirmSMS(id)
            }
        }
    }

    /**
     * Re-reads the companion fields that launch set and rebuilds the screen from scratch for the
     * new mode.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        refreshUi()
    }

    private fun showContent() {
        btn_clear.isEnabled = true
        // The fragment is shown before it is filled, which reverses the hide done in refreshUi.
        supportFragmentManager.beginTransaction().show(fragment).commit()
        tv_message.text = clipText
        fragment.populateForm(analysisResult)
    }

    /**
     * Clears the message, the form and the fragment's visibility first, so no data from a previous
     * mode stays on screen before the new mode is applied.
     */
    private fun refreshUi() {
        tv_message.text = null
        btn_clear.isEnabled = false
        fragment.populateForm(null)
        supportFragmentManager.beginTransaction().hide(fragment).commit()
        toolbarConfig.also {
            it.title = when (pendingFromType) {
                FromType.RescueSMSConfirmList -> {
                    "请确认事故信息"
                }

                else -> {
                    "手动录入事故线索"
                }
            }
            it.refresh()
        }
        // The paste and clear controls are hidden in SMS mode because the content comes from the
        // SMS record.
        view_content_option_buttons.isVisible = pendingFromType != FromType.RescueSMSConfirmList

        // In SMS mode delete and commit share the row equally, each with weight 1 and a 16dp gap
        // between them. Otherwise delete is hidden and commit takes weight 2 with no margins.
        if (pendingFromType == FromType.RescueSMSConfirmList) {
            btn_delete.isVisible = true
            btn_commit.isVisible = true
            (btn_delete.layoutParams as? LinearLayout.LayoutParams)?.weight = 1f
            (btn_delete.layoutParams as? LinearLayout.LayoutParams)?.rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
            // Assigning the params back is what makes the view apply the changed weight and
            // margin.
            btn_delete.layoutParams = (btn_delete.layoutParams as? LinearLayout.LayoutParams)
            (btn_commit.layoutParams as? LinearLayout.LayoutParams)?.weight = 1f
            (btn_commit.layoutParams as? LinearLayout.LayoutParams)?.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
            btn_commit.layoutParams = (btn_commit.layoutParams as? LinearLayout.LayoutParams)
        } else {
            btn_delete.isVisible = false
            btn_commit.isVisible = true
            (btn_delete.layoutParams as? LinearLayout.LayoutParams)?.weight = 0f
            (btn_delete.layoutParams as? LinearLayout.LayoutParams)?.rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
            btn_delete.layoutParams = (btn_delete.layoutParams as? LinearLayout.LayoutParams)
            (btn_commit.layoutParams as? LinearLayout.LayoutParams)?.weight = 2f
            (btn_commit.layoutParams as? LinearLayout.LayoutParams)?.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
            btn_commit.layoutParams = (btn_commit.layoutParams as? LinearLayout.LayoutParams)
        }
        // ClipAlert starts a network parse only when clipText is non-empty. SMS mode builds the
        // result locally with no request, and Default waits for the user to paste.
        when (pendingFromType) {
            FromType.ClipAlert -> {
                clipText.takeIf { it.isNullOrEmpty().not() }?.let { text ->
                    viewModel.getRescueContentAnalysis(text, sourceName)
                }
            }

            FromType.RescueSMSConfirmList -> {
                smsModel?.also { smsModel ->
                    analysisResult = RescueClipAnalysisResult().also {
                        it.smsId = smsModel.smsId
                        it.source = ClaimParty.INSURANCE_COMPANY.key
                        it.insuranceCompany = smsModel.insuranceCompany
                        it.occurTime = smsModel.occurTime
                        it.accidentAddress = smsModel.accidentAddress
                        it.contactPhone = smsModel.contactPhone
                        it.contactPerson = smsModel.contactPerson
                        it.vin = smsModel.vin
                        it.plateNumber = smsModel.plateNumber
                        it.vehicleModel = smsModel.vehicleModel
                        it.vehicleBrand = smsModel.vehicleBrand
                        it.vehicleModelId = smsModel.vehicleModelId
                        it.vehicleSerial = smsModel.vehicleSerial
                        // Set here so showContent, called next, shows the SMS message text above
                        // the form.
                        clipText = smsModel.msg
                        it.pushTime = smsModel.pushTime
                    }
                    showContent()
                }
            }

            else -> {
            }
        }
    }
}
