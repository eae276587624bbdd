/*
 * Loads a clue's detail by the clue id from the launch bundle, lists its follow records and lets
 * the user pick one follow reason, type a remark and submit both. initView builds the toolbar, the
 * reason chips and the remark counter. initData starts the detail request. initObserver turns the
 * detail and submit states into progress, list content or toasts. Submitting is offered only when
 * the cached menu buttons include one named "Process". After a successful submit the screen posts
 * two events and closes.
 */
package com.brasaza.gaia.rescue

import android.annotation.SuppressLint
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.JustifyContent
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.model.FlexLabel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.main.model.MenuModel
import com.brasaza.gaia.rescue.adapter.RescueFollowListAdapter
import com.brasaza.gaia.rescue.adapter.RescueFollowReasonAdapter
import com.brasaza.gaia.rescue.manager.RescueFollowReasonLayoutManager
import com.brasaza.gaia.rescue.viewmodel.RescueClueDetailVM
import com.brasaza.gaia.rescue.viewmodel.RescueClueDetailVM.ClueDetailDataWrapper
import unnamed.AnalyticsTracker
import unnamed.CounterHolder
import unnamed.EditTextUtils
import unnamed.FollowRemark
import unnamed.ToastHelper
import unnamed.WorkBenchMenuCache
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import org.koin.androidx.viewmodel.ext.android.getViewModel
import unnamed.postEvent

class RescueFollowEditActivity : BaseActivity() {

    /**
     * Null until detailState reaches Loaded, then holds that state's data.
     */
    private var clueDetailData: ClueDetailDataWrapper? = null

    override val layoutId: Int = R.layout.activity_rescue_follow_edit

    private val flexLabelAdapter: RescueFollowReasonAdapter by lazy { RescueFollowReasonAdapter() }

    /**
     * Read lazily from the launch bundle and shared by the detail request and the submit call.
     */
    private val clueId: String by lazy { bundle.getString("INTENT_KEY_OF_CLUE_ID") }

    private val historyAdapter: RescueFollowListAdapter by lazy { RescueFollowListAdapter() }

    companion object

    private val viewModel: RescueClueDetailVM by lazy {
        getViewModel(clazz = RescueClueDetailVM::class)
    }

    /**
     * One unchecked label per FollowRemark value, in enum order, with the key as id and the value
     * as title. Chip positions follow this order, and trackCollisionEvent maps them to event ids.
     */
    private val flexLabels: ArrayList<FlexLabel> by lazy {
        val flexLabels = ArrayList<FlexLabel>()
        FollowRemark.values().forEach { item ->
            flexLabels.add(
                FlexLabel(
                    title = item.value,
                    checked = false,
                    id = item.key
                )
            )
        }
        flexLabels
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()

        disableRefreshLayout()
        val buttonList: List<MenuModel>? =
            WorkBenchMenuCache.getCollisionProcessButtons()
        var hasFollowButton = false
        // Checks every cached button, so any item named "Process" enables submitting. A null list
        // leaves it off.
        buttonList?.forEach { item ->
            if (item.name == "Process") {
                hasFollowButton = true
            }
        }
        toolbarConfig.title = "跟进情况"
        // Submitting is only offered when the "Process" menu is available
        if (hasFollowButton) {
            toolbarConfig.rightTitle = "提交"
            toolbarConfig.rightTitleColor = R.color.primary_c1
            toolbarConfig.rightClickAction = {
                submitFollow()
            }
        }
        // Applies the title and, when set, the right-hand submit action configured above.
        toolbarConfig.refresh()

        val editReason = findViewById<EditText>(R.id.edit_reason)
        editReason.hint = "请输入跟进内容"

        val tvNameOfReason = findViewById<TextView>(R.id.tv_name_of_reason)
        tvNameOfReason.visibility = View.GONE

        val flexboxLayoutManager = RescueFollowReasonLayoutManager(this)
        flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START
        flexboxLayoutManager.alignItems = AlignItems.CENTER
        flexboxLayoutManager.flexDirection

        findViewById<RecyclerView>(R.id.recycler_view_reason)
            .layoutManager = flexboxLayoutManager

        findViewById<RecyclerView>(R.id.recycler_view_reason)
            .adapter = flexLabelAdapter
        flexLabelAdapter.setNewData(flexLabels)
        flexLabelAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {

            // Only one reason can be checked at a time
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // Unchecks every other checked label first so at most one stays checked. Clicking
                // the label that is already checked toggles it off and leaves none checked.
                flexLabelAdapter.data.forEachIndexed { i, item ->
                    if (item.checked && position != i) {
                        item.checked = false
                        flexLabelAdapter.setData(i, item)
                    }
                }
                flexLabelAdapter.data[position].apply {
                    checked = !checked
                    flexLabelAdapter.setData(
                        position,
                        this
                    )
                    // Tracking fires only when a label becomes checked, not when it is cleared.
                    if (checked) {
                        trackCollisionEvent(position)
                    }
                }
            }
        })

        findViewById<RecyclerView>(R.id.recycler_view_history_list)
            .adapter = historyAdapter

        // Updates the counter on each text change, e.g. 12 characters shows "12/140".
        EditTextUtils.addTextChangedListener(
            findViewById<EditText>(R.id.edit_reason)
        ) {
            findViewById<TextView>(R.id.edit_count).text =
                "${it.length}/140"
        }

    }

    override fun initData() {
        super.initData()
        // The result arrives through detailState, observed in initObserver.
        viewModel.getRescueDetail(
            clueId
        )
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.detailState) { state ->
            if (state is LoadState.Loading) {
                showProgress()
            }
            if (state is LoadState.Loaded) {
                dismissProgress()
                // The follow records feed the history list. A null or empty list shows the
                // adapter's empty view instead.
                clueDetailData = state.data() as ClueDetailDataWrapper?
                clueDetailData?.detailData?.followRecord.let {
                    if (it.isNullOrEmpty()) {
                        historyAdapter.showEmpty()
                    } else {
                        historyAdapter.setNewData(it)
                    }
                }
            }
            if (state is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(state.exception?.message ?: "获取详情失败")
            }
        }

        // Tracks the request started by submitFollow. An error keeps the screen open so the user
        // can retry.
        observe(viewModel.followState) { state ->
            if (state is LoadState.Loading) {
                showProgress()
            }
            if (state is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(state.exception?.message ?: "提交失败")
            }
            if (state is LoadState.Loaded) {
                dismissProgress()
                ToastHelper.show("提交成功")
                // Posts followSaved and clueFollowedUp before finishing the screen.
                CounterHolder.followSaved.postEvent()
                CounterHolder.clueFollowedUp.postEvent()
                finish()
            }
        }
    }

    private fun submitFollow() {
        // Trimmed and stripped of newlines, so " a\nb " becomes "ab".
        val content = findViewById<EditText>(R.id.edit_reason).text
            .toString()
            .trim()
            .replace("\n", "")
        val map: HashMap<String, String> = HashMap()
        // A blank remark is left out of the request rather than sent empty.
        if (content.isNotEmpty()) {
            map["followRemark"] = content
        }
        // Uses the checked label's id, or FOLLOW_REMARK_0's key when nothing is checked.
        map["followType"] = flexLabelAdapter.data.firstOrNull { it.checked }?.id
            ?: FollowRemark.FOLLOW_REMARK_0.key
        // The outcome comes back through followState.
        viewModel.rescueFollow(clueId, map)
    }

    /**
     * Turns a chip position into an event id. Positions 0 to 4 give click_collision_follow1 to
     * click_collision_follow5, and position 5 gives click_collision_follow0.
     */
    private fun trackCollisionEvent(event: Int) {
        val eventArray = arrayListOf(
            "click_collision_follow1",
            "click_collision_follow2",
            "click_collision_follow3",
            "click_collision_follow4",
            "click_collision_follow5",
            "click_collision_follow0",
        )
        // Positions past the table, such as a sixth or later label, are not tracked.
        if (event>=eventArray.size){
            return
        }
        val eId = eventArray[event]
        AnalyticsTracker.track(
            "collision",
            "collision_follow_page",
            eId
        )
    }
}
