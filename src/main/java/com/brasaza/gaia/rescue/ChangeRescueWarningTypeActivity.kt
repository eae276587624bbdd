/*
 * Lets the user change a rescue clue's collision warning type and give a reason, then submits the
 * change through the clue detail view model. `start` puts the clue id, the current type and an
 * optional default choice into intent extras and launches this screen for a result. `initView`
 * reads those extras before `updateTypeViews` decides which of the three options are shown and
 * which is preselected. `bindListeners` then wires single-choice selection, the submit button and
 * the result observer. The chosen type lives only in each option view's `isSelected` flag, which
 * submit reads back and maps to a status through the view's text.
 */
package com.brasaza.gaia.rescue

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.rescue.model.ChangeWarningTypeModel
import com.brasaza.gaia.rescue.viewmodel.RescueClueDetailVM
import unnamed.AccidentStatus
import unnamed.EditTextUtils
import unnamed.RescueTextHelper
import unnamed.ToastHelper
import org.koin.androidx.viewmodel.ext.android.getViewModel

class ChangeRescueWarningTypeActivity : BaseActivity() {

    /**
     * Created on first access; every use goes through `getClueDetailVm`.
     */
    private val clueDetailVmLazy = lazy {
        getViewModel(clazz = RescueClueDetailVM::class) as RescueClueDetailVM
    }
    /**
     * The array order is safe, confirm, take care. The views are looked up on the first
     * `getTypeViews` call, so the same three views serve clearing and submit.
     */
    private val typeViewsLazy = lazy {
        arrayOf<TextView>(
            findViewById(R.id.tv_message_type_safe),
            findViewById(R.id.tv_message_type_confirm),
            findViewById(R.id.tv_message_type_take_care)
        )
    }

    // 车辆碰撞警报的线索ID
    private var clueId: String? = null

    // 线索的类型
    private var clueType: Int = AccidentStatus.Confirm.code

    // 默认选择的类型（线索类型为碰撞分析时使用）
    private var defaultSelectType: String? = null

    override fun initView() {
        super.initView()
        toolbarConfig.title = "修改类型"
        toolbarConfig.refresh()

        val intent = intent
        // A missing extra falls back to the Confirm code.
        clueType = intent.getIntExtra("KEY_OF_CLUE_TYPE", AccidentStatus.Confirm.code)
        clueId = intent.getStringExtra("KEY_OF_CLUE_ID")
        // Stored as a string, so the check in `updateTypeViews` compares it with the Safe code's
        // string form. When the extra is missing it becomes the Confirm code's string.
        defaultSelectType = intent.getIntExtra(
            "KEY_OF_DEFAULT_SELECT_TYPE",
            AccidentStatus.Confirm.code
        ).toString()

        // This must run after the extras are read, because the visible options and the
        // preselection depend on `clueType` and `defaultSelectType`.
        updateTypeViews()
        bindListeners()

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipeRefreshLayout.isEnabled = false
    }

    private fun updateTypeViews() {
        // 展示当前的类型
        val currentType = findViewById<TextView>(R.id.tv_current_type)
        currentType.text = RescueTextHelper.getCollisionHint(clueType)
        // For example, with Analysis and no default passed, `defaultSelectType` is Confirm's
        // string, so "confirm" is preselected. Safe is preselected only when the Safe code was
        // passed. A `clueType` matching none of these branches leaves the layout's visibility and
        // selects nothing, so submit shows the "choose a type" toast until the user picks.
        if (clueType == AccidentStatus.Analysis.code) {
            // 分析中的类型三个选项都展示
            findViewById<TextView>(R.id.tv_message_type_safe).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_message_type_confirm).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_message_type_take_care).visibility = View.VISIBLE
            // 根据传入的默认类型选择"车辆安全"或"需要确认"
            if (defaultSelectType == AccidentStatus.Safe.code.toString()) {
                setTypeSelected(findViewById<TextView>(R.id.tv_message_type_safe), true)
            } else {
                setTypeSelected(findViewById<TextView>(R.id.tv_message_type_confirm), true)
            }
        } else if (clueType == AccidentStatus.TakeCare.code) {
            // 重点关注的热点中,仅提供需要确认的选项
            findViewById<TextView>(R.id.tv_message_type_safe).visibility = View.GONE
            findViewById<TextView>(R.id.tv_message_type_confirm).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_message_type_take_care).visibility = View.GONE
            // 默认选择的是"需要确认"类型
            setTypeSelected(findViewById<TextView>(R.id.tv_message_type_confirm), true)
        } else if (clueType == AccidentStatus.Safe.code) {
            // 车辆安全的选项隐藏
            findViewById<TextView>(R.id.tv_message_type_safe).visibility = View.GONE
            findViewById<TextView>(R.id.tv_message_type_confirm).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_message_type_take_care).visibility = View.VISIBLE
            // 默认选择的是"需要确认"类型
            setTypeSelected(findViewById<TextView>(R.id.tv_message_type_confirm), true)
        }
    }

    private fun bindListeners() {
        // 各点击事件在1秒内的重复点击不做处理
        // 选择"车辆安全"
        var safeClickTime = 0L
        // Each option keeps its own timestamp in the closure. A click within 1000 ms of the last
        // accepted click on that same view is ignored. Clearing before selecting keeps at most one
        // option selected.
        findViewById<TextView>(R.id.tv_message_type_safe).setOnClickListener {
            if (System.currentTimeMillis() - safeClickTime > 1000L) {
                safeClickTime = System.currentTimeMillis()
                clearTypeSelection()
                setTypeSelected(findViewById<TextView>(R.id.tv_message_type_safe), true)
            }
        }
        // 选择"需要确认"
        var confirmClickTime = 0L
        findViewById<TextView>(R.id.tv_message_type_confirm).setOnClickListener {
            if (System.currentTimeMillis() - confirmClickTime > 1000L) {
                confirmClickTime = System.currentTimeMillis()
                clearTypeSelection()
                setTypeSelected(findViewById<TextView>(R.id.tv_message_type_confirm), true)
            }
        }
        // 选择"重点关注"
        var takeCareClickTime = 0L
        findViewById<TextView>(R.id.tv_message_type_take_care).setOnClickListener {
            if (System.currentTimeMillis() - takeCareClickTime > 1000L) {
                takeCareClickTime = System.currentTimeMillis()
                clearTypeSelection()
                setTypeSelected(findViewById<TextView>(R.id.tv_message_type_take_care), true)
            }
        }
        // 添加编辑框文字变化监听器，当"修改原因"为空的情况下，按钮需要置灰展示
        EditTextUtils.addTextChangedListener(findViewById(R.id.edit_reason)) {
            if (it.isEmpty()) {
                if (findViewById<GaiaButton>(R.id.btn_submit).isEnabled) {
                    findViewById<GaiaButton>(R.id.btn_submit).isEnabled = false
                }
            } else {
                if (!findViewById<GaiaButton>(R.id.btn_submit).isEnabled) {
                    findViewById<GaiaButton>(R.id.btn_submit).isEnabled = true
                }
            }
        }

        // "提交"按钮提交修改请求
        var submitClickTime = 0L
        findViewById<GaiaButton>(R.id.btn_submit).setOnClickListener {
            if (System.currentTimeMillis() - submitClickTime > 1000L) {
                submitClickTime = System.currentTimeMillis()
                // With no clue id the click does nothing beyond updating `submitClickTime`.
                if (clueId != null) {
                    var changeType: AccidentStatus? = null
                    // If several views were selected, the last one in array order wins.
                    getTypeViews().forEach { view ->
                        if (view.isSelected) {
                            // Maps the displayed label back to a status. An unrecognised label
                            // leaves `changeType` null and leads to the toast below.
                            changeType = AccidentStatus.fromLabel(view.text.toString())
                        }
                    }
                    if (changeType != null) {
                        val reason = findViewById<EditText>(R.id.edit_reason).text.toString()
                        // This is stricter than the empty check on the text listener, so a
                        // whitespace-only reason enables the button but is rejected here with a
                        // toast.
                        if (reason.isNotBlank()) {
                            getClueDetailVm().changeWarningType(
                                clueId!!,
                                ChangeWarningTypeModel(changeType!!.code, reason)
                            )
                        } else {
                            ToastHelper.show("请输入修改原因")
                        }
                    } else {
                        ToastHelper.show("请选择碰撞报警类型")
                    }
                }
            }
        }

        // 修改结果的订阅回调
        observe(getClueDetailVm().getWarningState()) {
            // Loading shows the progress indicator. Loaded and LoadError both dismiss it.
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                // 返回修改成功的结果
                setResult(RESULT_OK)
                finish()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                // The toast text is the exception's message, which may be null.
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    private fun clearTypeSelection() {
        getTypeViews().forEach {
            setTypeSelected(it, false)
        }
    }

    /**
     * Selection changes both the text colour and `isSelected`. Submit reads only `isSelected`, so
     * the two must stay in step.
     */
    private fun setTypeSelected(textView: TextView, isSelected: Boolean) {
        if (isSelected) {
            textView.setTextColor(ContextCompat.getColor(this, R.color.primary_c1))
            textView.isSelected = true
        } else {
            textView.setTextColor(ContextCompat.getColor(this, R.color.font_g4))
            textView.isSelected = false
        }
    }

    private fun getClueDetailVm(): RescueClueDetailVM {
        return clueDetailVmLazy.value
    }

    private fun getTypeViews(): Array<TextView> {
        return typeViewsLazy.value
    }

    override val layoutId: Int get() {
        return R.layout.activity_change_rescue_type
    }

    companion object {

        /**
         * 启动页面
         */
        fun start(
            activity: FragmentActivity,
            clueId: String,
            clueType: Int,
            defaultSelectType: Int?,
            requestCode: Int
        ) {
            // `defaultSelectType` may be null. `initView` falls back to the Confirm code only when
            // the extra is absent. The caller receives the outcome in its result callback under
            // `requestCode`.
            val intent = Intent(activity, ChangeRescueWarningTypeActivity::class.java)
            intent.putExtra("KEY_OF_CLUE_TYPE", clueType)
            intent.putExtra("KEY_OF_CLUE_ID", clueId)
            intent.putExtra("KEY_OF_DEFAULT_SELECT_TYPE", defaultSelectType)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
