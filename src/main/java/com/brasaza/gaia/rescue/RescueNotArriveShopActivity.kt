/*
 * Lets the user record that a rescue clue did not arrive at the shop, under one of two statuses:
 * not returning or still following. Tapping a status tab first saves the current remark into that
 * tab's cache, then marks the tapped tab selected, and then shows the matching label list and
 * cached remark. The label list behaves as a single-choice group. Submit builds a
 * status/remark/type map for the selected tab and passes it to the view model's rescueNotArrive.
 * The observer on notArriveState shows progress, shows a toast on error, and on success posts
 * arrivalSaved and closes the screen.
 */
package com.brasaza.gaia.rescue

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.model.FlexLabel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.utils.FlexLabelAdapter
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.rescue.viewmodel.RescueClueDetailVM
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.CounterHolder
import unnamed.FollowRemark
import unnamed.KeyboardUtils
import unnamed.ReturnReason
import unnamed.ToastHelper as Toaster
import unnamed.EditTextUtils.addTextChangedListener
import unnamed.postEvent

class RescueNotArriveShopActivity : BaseActivity() {

    private val flexLabelAdapter by lazy { FlexLabelAdapter() }
    /**
     * Nullable because getString returns null when the key is absent; the value is passed
     * unchanged to rescueNotArrive.
     */
    private val clueId by lazy { bundle.getString("INTENT_KEY_OF_CLUE_ID") }

    /**
     * No tab is selected at start; after any tap exactly one is, and submit relies on that to
     * choose the status.
     */
    private val statusViews by lazy {
        arrayOf<TextView>(
            findViewById(R.id.tv_status_not_arrive),
            findViewById(R.id.tv_status_follow)
        )
    }

    private val viewModel by viewModel<RescueClueDetailVM>()

    //切换状态时缓存各自的输入内容
    private val notBackCache by lazy { ContentCacheModel() }
    private val followCache by lazy { ContentCacheModel() }

    /**
     * Built once on first use and reused each time the not-returning tab is chosen, with every
     * label starting unchecked.
     */
    private val notBackLabels by lazy {
        ArrayList<FlexLabel>().apply {
            ReturnReason.values().forEach {
                add(FlexLabel(it.value, false, it.key))
            }
        }
    }

    private val followLabels by lazy {
        ArrayList<FlexLabel>().apply {
            FollowRemark.values().forEach {
                add(FlexLabel(it.value, false, it.key))
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "未到店"
        }.refresh()
        //禁用下拉
        disableRefreshLayout()
        KeyboardUtils.showHideBottomBtnByKeyboards(this,
            findViewById<RelativeLayout>(R.id.view_submit))
        //选择线索状态
        statusViews.forEach {
            it.setOnClickListener { v ->
                (v as? TextView)?.also { view ->
                    selectStatus(view)
                }
            }
        }
        findViewById<RecyclerView>(R.id.recycler_view_reason).apply {
            layoutManager = LinearLayoutManager(this@RescueNotArriveShopActivity)
            adapter = flexLabelAdapter
        }
        // Keeps at most one label checked: any other checked item is cleared, then the tapped item
        // is toggled. With item 0 checked, tapping item 2 leaves only 2 checked. Tapping a checked
        // item again leaves none checked.
        flexLabelAdapter.setOnItemClickListener { _, _, position ->
            flexLabelAdapter.data.forEachIndexed { index, item ->
                if (item.checked && position != index) {
                    item.checked = false
                    flexLabelAdapter.setData(index, item)
                }
            }
            flexLabelAdapter.data[position].apply {
                checked = !this.checked
                flexLabelAdapter.setData(position, this)
            }
        }
        //1秒内防重复提交
        var lastClick = 0L
        findViewById<GaiaButton>(R.id.btn_submit).setOnClickListener {
            if (System.currentTimeMillis() - lastClick > 1000) {
                lastClick = System.currentTimeMillis()
                statusViews.find { it.isSelected }?.also {
                    // An empty string means no label is checked; only the not-returning status
                    // rejects that.
                    val reason = flexLabelAdapter.data.find { it.checked }?.id
                        ?: ""
                    // Trims first, then removes newlines, so " a b\n c " becomes "a b c".
                    val content = findViewById<EditText>(R.id.edit_reason).text.toString()
                        .trim().trimEnd().replace("\n", "")
                    val params = HashMap<String, String>()
                    if (findViewById<TextView>(R.id.tv_status_not_arrive).isSelected) {
                        if (reason.isEmpty()) {
                            Toaster.show("请选择不回店原因")
                            return@setOnClickListener
                        } else {
                            // The remark is sent only when non-empty, so a blank remark leaves the
                            // key out of the map.
                            params["status"] = "NOT_BACK"
                            if (content.isNotEmpty()) params["remark"] = content
                            params["type"] = flexLabelAdapter.data.find { it.checked }?.id ?: ReturnReason.REASON_OTHER.key
                            viewModel.rescueNotArrive(clueId, params)
                        }
                    } else if (findViewById<TextView>(R.id.tv_status_follow).isSelected) {
                        params["status"] = "FOLLOWING"
                        if (content.isNotEmpty()) params["remark"] = content
                        // Following needs no label; without one, the type defaults to
                        // FOLLOW_REMARK_0's key.
                        params["type"] = flexLabelAdapter.data.find { it.checked }?.id
                            ?: FollowRemark.FOLLOW_REMARK_0.key
                        viewModel.rescueNotArrive(clueId, params)
                    } else {
                        Toaster.show("页面异常,请退出重试")
                    }
                } ?: kotlin.run {
                    Toaster.show("请选择状态")
                }
            }
        }
        //输入框内容变更
        findViewById<EditText>(R.id.edit_reason).addTextChangedListener {
            // Shows the current length against 140; this listener does not itself cap the input.
            findViewById<TextView>(R.id.edit_count).text = "${it.length}/140"
        }
    }

    override fun initObserver() {
        super.initObserver()
        // Loading shows progress; both error and success dismiss it. Only success posts the event
        // and finishes, so after an error the user stays on the screen and can resubmit.
        observe(viewModel.notArriveState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                Toaster.show(it.exception?.message ?: "提交失败")
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                Toaster.show("保存成功")
                CounterHolder.arrivalSaved.postEvent()
                finish()
            }
        }
    }

    /**
     * saveReason must run before the selection changes, because it reads the currently selected
     * tab to pick the cache. Reversing the order would store the old text in the new tab's cache.
     */
    private fun selectStatus(view: TextView) {
        saveReason()
        statusViews.forEach {
            if (it == view) {
                it.setTextColor(ContextCompat.getColor(this, R.color.primary_c1))
                it.isSelected = true
            } else {
                it.setTextColor(ContextCompat.getColor(this, R.color.font_g4))
                it.isSelected = false
            }
        }
        refreshContent()
    }

    /**
     * The content area stays hidden until the first status choice. After that, the heading and
     * hint follow the selected tab, and the labels and remark are swapped in from that status's
     * list and cache.
     */
    private fun refreshContent() {
        findViewById<LinearLayout>(R.id.view_content).apply {
            if (visibility != View.VISIBLE) {
                visibility = View.VISIBLE
            }
        }
        if (findViewById<TextView>(R.id.tv_status_not_arrive).isSelected) {
            findViewById<TextView>(R.id.tv_name_of_reason).text = "请选择不回店原因（必填）"
            findViewById<EditText>(R.id.edit_reason).hint = "请输入客户不回店的原因备注"
        } else if (findViewById<TextView>(R.id.tv_status_follow).isSelected) {
            findViewById<TextView>(R.id.tv_name_of_reason).text = "请选择跟进情况（必填）"
            findViewById<EditText>(R.id.edit_reason).hint = "请输入跟进内容"
        }
        if (findViewById<TextView>(R.id.tv_status_not_arrive).isSelected) {
            flexLabelAdapter.setNewData(notBackLabels)
            findViewById<EditText>(R.id.edit_reason).text = SpannableStringBuilder(notBackCache.remark ?: "")
        } else if (findViewById<TextView>(R.id.tv_status_follow).isSelected) {
            flexLabelAdapter.setNewData(followLabels)
            findViewById<EditText>(R.id.edit_reason).text = SpannableStringBuilder(followCache.remark ?: "")
        }
    }

    /**
     * On the first tap no tab is selected yet, so nothing is saved.
     */
    private fun saveReason() {
        if (findViewById<TextView>(R.id.tv_status_not_arrive).isSelected) {
            notBackCache.remark = findViewById<EditText>(R.id.edit_reason).text.toString()
        } else if (findViewById<TextView>(R.id.tv_status_follow).isSelected) {
            followCache.remark = findViewById<EditText>(R.id.edit_reason).text.toString()
        }
    }

    /**
     * Holds one draft remark per status so switching tabs does not lose typed text.
     */
    private data class ContentCacheModel(var remark: String? = null)

    /**
     * Layout resource inflated for this screen.
     */
    override val layoutId: Int get() {
        return R.layout.activity_rescue_not_arrive_shop
    }

    companion object
}
