/*
 * Shows a single-choice list of no-return-to-store reasons plus an optional remark, and submits
 * the chosen reason through the view model's notBackShop call for the clue id taken from the
 * bundle. initView fills the list from ReturnReason, keeps at most one label checked, and sends
 * the submit request. initObserver watches the view model's notBackState and followState load
 * states: it shows or hides progress, shows a toast, posts counter events on success and closes
 * the screen.
 */
package com.brasaza.gaia.rescue

import android.annotation.SuppressLint
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.model.FlexLabel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.utils.FlexLabelAdapter
import com.brasaza.gaia.rescue.viewmodel.RescueClueDetailVM
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_rescue_feed_back.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.AnalyticsTracker
import unnamed.CounterHolder
import unnamed.KeyboardUtils
import unnamed.ReturnReason
import unnamed.ToastHelper
import unnamed.EditTextUtils.addTextChangedListener
import unnamed.postEvent

/**
 * 救援不回店页面
 */
class RescueFeedBackActivity : BaseActivity() {

    companion object {}

    override val layoutId: Int get() {
        return R.layout.activity_rescue_feed_back
    }

    private val adapter by lazy {
        FlexLabelAdapter()
    }

    private val clueId by lazy { bundle.getString("INTENT_KEY_OF_CLUE_ID") }

    val viewModel: RescueClueDetailVM by viewModel()

    /**
     * One unchecked FlexLabel per ReturnReason, in enum order, showing its value and carrying its
     * key as id, so list position matches the index used by trackCollisionEvent.
     */
    private val reasonList by lazy {
        arrayListOf<FlexLabel>().apply {
            ReturnReason.values().forEach {
                add(FlexLabel(it.value, false, it.key))
            }
        }
    }


    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()
        disableRefreshLayout()
        KeyboardUtils.showHideBottomBtnByKeyboards(this, view_submit)
        toolbarConfig.apply {
            title = "不回店"
            refresh()
        }

        tv_name_red_star.visibility = View.VISIBLE
        tv_name_of_reason.text = "请选择不回店原因（必填）"
        edit_reason.hint = "请输入客户不回店的原因备注"

        btn_submit.text = "提交"
        btn_submit.isEnabled = true

        //原因
        recycler_view_reason.layoutManager = LinearLayoutManager(this)
        recycler_view_reason.adapter = adapter
        adapter.setNewData(reasonList)
        // Unchecks every other checked label first, then toggles the tapped one. With label 2
        // checked, tapping 4 leaves only 4 checked, and tapping 4 again leaves none checked.
        adapter.setOnItemClickListener { _, _, position ->
                adapter.data.forEachIndexed { index, any ->
                    val item = any as FlexLabel
                    if (item.checked && position != index) {
                        item.checked = false
                        adapter.setData(index, item)
                    }
                }
                val label = adapter.data[position]
                label.checked = !label.checked
                adapter.setData(position, label)
                // Analytics fire only when a label becomes checked, not when it is unchecked.
                if (label.checked) {
                    trackCollisionEvent(position)
                }

            }


        //提交
        val clickInterval = 1000L
        // The closure captures this value across clicks. It starts at 0, so the first click always
        // passes.
        var lastClickTime = 0L
        btn_submit.setOnClickListener {
            // ignore clicks that follow the last accepted one too closely
            if (System.currentTimeMillis() - lastClickTime <= clickInterval) return@setOnClickListener
            // Only accepted clicks move the timestamp. With one accepted at 5000 ms, a click at
            // 5800 is ignored (800 ≤ 1000) and a click at 6100 is accepted (1100 > 1000).
            lastClickTime = System.currentTimeMillis()

            val data =
                adapter.data.firstOrNull { it -> (it as FlexLabel).checked } as FlexLabel?

            var selectedType = data?.id ?: ""

            // Leading and trailing spaces go first, then inner newlines are removed, so "a\nb"
            // becomes "ab".
            val reasonText =
                edit_reason.text.toString().trim().trimEnd().replace("\n", "")
            // A reason is required; without a checked label the user gets a toast and nothing is
            // sent.
            if (selectedType.isEmpty()) {
                ToastHelper.show("请选择不回店原因")
                return@setOnClickListener
            }
            val body = HashMap<String, String>()
            // The remark key is added only when text is left after trimming.
            if (reasonText.isNotEmpty()) {
                body["remark"] = reasonText
            }
            body["type"] =
                (adapter.data.firstOrNull { (it as FlexLabel).checked } as FlexLabel?)?.id
                    ?: ReturnReason.REASON_OTHER.key

            viewModel.notBackShop(
                clueId, body
            )
        }

        edit_reason.addTextChangedListener {
            // Shows the raw text length over a 140 limit; it does not count the trimmed text that
            // gets submitted.
            edit_count.text = "${it.length}/140"
        }
    }

    override fun initObserver() {
        super.initObserver()
        // Only Loading, LoadError and Loaded are handled; any other state leaves the screen
        // unchanged.
        observe(viewModel.notBackState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                // Shows the exception's message when it has one, otherwise a generic failure text.
                ToastHelper.show(it.exception?.message ?: "提交失败")
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                ToastHelper.show("提交成功")
                // Both events are posted before finish(), so they go out before the screen closes.
                CounterHolder.notReturningSaved.postEvent()
                CounterHolder.clueFollowedUp.postEvent()
                finish()
            }
        }

        // Handled the same way as notBackState, except that success posts followSaved instead of
        // notReturningSaved.
        observe(viewModel.followState) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message ?: "提交失败")
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                ToastHelper.show("提交成功")
                CounterHolder.followSaved.postEvent()
                CounterHolder.clueFollowedUp.postEvent()
                finish()
            }
        }
    }


    /**
     * 碰撞埋点
     * @param position Int
     */
    private fun trackCollisionEvent(position: Int) {
        // Event names are picked by list position, matching the order of reasonList.
        val arrayList = arrayListOf(
            "click_collision_noback1",
            "click_collision_noback2",
            "click_collision_noback13",
            "click_collision_noback4",
            "click_collision_noback5",
            "click_collision_noback6",
            "click_collision_noback0"
        )

        // Positions past the seven names send no event.
        if (position >= arrayList.size) return

        arrayList[position].also {
            AnalyticsTracker.track(
                "collision",
                "collision_noback_page",
                it
            )
        }
    }

}
