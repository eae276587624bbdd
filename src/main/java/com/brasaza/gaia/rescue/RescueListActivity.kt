/*
 * Shows rescue clues as one list fragment per follow state in a tabbed pager, with a toolbar that
 * changes with the logged-in user's organization type. Store users get an all/only-mine switch
 * saved in MMKV and a rejected-count link fed by RescueClueListVM. Other users get a pull-down
 * popup that narrows the lists to one store. Filter changes, pull-to-refresh, the observed event
 * streams and a matching activity result all call reloadFragments, which pushes selectedOrgIds and
 * isOnlySelf into every fragment; fragmentList is lateinit, so that works only after initView has
 * filled it.
 */
package com.brasaza.gaia.rescue

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.android.material.appbar.AppBarLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.rescue.fragments.AllRescueListFragment
import com.brasaza.gaia.rescue.viewmodel.RescueClueListVM
import com.brasaza.gaia.rescue.widget.RescueListCustomPullDownTitle
import com.brasaza.gaia.rescue.widget.RescueListCustomTitle
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_rescue_list.*
import kotlinx.android.synthetic.main.activity_base_full_custom.swipe_refresh_layout
import kotlinx.android.synthetic.main.activity_base_full_custom.view_toolbar
import unnamed.AnalyticsTracker
import unnamed.CounterHolder
import unnamed.FollowState
import unnamed.GroupSelectorPopup
import unnamed.LongLiveDataHolder
import unnamed.SearchEventSource
import unnamed.TabHelper
import unnamed.UserSession
import unnamed.ViewModelResolver

class RescueListActivity : BaseActivity() {

    override val layoutId = R.layout.activity_rescue_list
    /**
     * Holds one fragment per FollowState entry in the same order, so a list index equals both the
     * pager position and the tab index.
     */
    private lateinit var fragmentList: List<AllRescueListFragment>

    /**
     * Null or empty means no store filter. Only the pull-down popup sets it, always to a fresh
     * list holding at most one id.
     */
    private var selectedOrgIds: ArrayList<Int>? = null
    /**
     * Read once when the activity is built, so the fragments start with the last saved choice; it
     * is false if nothing was saved.
     */
    private var isOnlySelf: Boolean = MMKV.defaultMMKV().getBoolean(KEY_IS_ONLY_SELF, false)
    private val orgs by lazy { UserSession.loginUserOrgType }
    /**
     * Lazy, so the synthetic view lookups run on first use in initView rather than during
     * construction.
     */
    private val tabHelper: TabHelper by lazy {
        TabHelper(
            tab_layout,
            view_pager
        )
    }
    private val viewModel: RescueClueListVM by lazy {
        ViewModelResolver.getViewModel(
            this,
            RescueClueListVM::class,
            null,
            null
        )
    }

    /**
     * Incremented once for each refresh that any fragment reports.
     */
    var tabIndex = 0

    companion object {
        private const val KEY_IS_ONLY_SELF = "KEY_IS_ONLY_SELF"
    }

    override fun initView() {
        super.initView()

        // Each fragment gets its state code and the saved isOnlySelf value.
        fragmentList = FollowState.states.map { state ->
            AllRescueListFragment(state.code, isOnlySelf = isOnlySelf).apply {
                setRefreshListener { tabIndex++ }
            }
        }

        // Maps the saved flag to the title's starting index: 0 for all clues, 1 for only mine.
        val selector = if (isOnlySelf) 1 else 0
        val config = toolbarConfig
        // 顶部选择
        if (orgs == UserOrgType.STORE.key) {
            config.title = "碰撞救援线索"
            config.rightTitle = "已驳回"
            config.rightCountText = "0"
            // The count text starts as "0" until rejectCountState loads and replaces it.
            config.rightClickAction = {
                AnalyticsTracker.track("collision", "collision_list", "tab_collision_reject")

                this.startActivity(Intent(this, RescueRejectListActivity::class.java))
            }
            config.customTitleView = (RescueListCustomTitle(this)
                .bindTitles("全部线索", "仅我的", index = selector)
                .apply {
                    setOnSelectListener {
                        isOnlySelf = when (it) {
                            RescueListCustomTitle.Selection.All -> false
                            RescueListCustomTitle.Selection.OnlySelf -> true
                        }
                        // Saved before reloading, so the next instance of this screen starts from
                        // the same choice through the isOnlySelf initializer.
                        MMKV.defaultMMKV().putBoolean(KEY_IS_ONLY_SELF, isOnlySelf).commit()
                        reloadFragments()
                    }
                }
            )
        } else {
            config.title = "全部单店线索"
            config.customTitleView = (RescueListCustomPullDownTitle(this).also { pullDownTitle ->
                pullDownTitle.setTitle("全部单店线索")
                pullDownTitle.setOnSelectListener {
                    // The popup offers only the user's organizations whose type is STORE.
                    GroupSelectorPopup.create(view_toolbar.context)
                        .setOrganizations(UserSession.userInfo?.orgs?.filter { it.orgType == UserOrgType.STORE.key },
                            orgId = 1L)
                        .setOnItemSelected { org, popup ->
                            selectedOrgIds = arrayListOf()
                            // Picking the all-stores entry leaves selectedOrgIds empty, which
                            // clears the filter. Any other store puts its single id in the list;
                            // for example, orgId 42L becomes [42].
                            if (org.orgName != "全部单店") {
                                pullDownTitle.setTitle(org.orgName.toString())
                                selectedOrgIds?.add(org.orgId!!.toInt())
                            } else {
                                pullDownTitle.setTitle("全部单店线索")
                            }
                            popup?.dismiss()
                            reloadFragments()
                        }
                        .showPopup(view_toolbar)
                }
            })
        }
        // Applies the title, right-side and custom-view settings from either branch to the
        // toolbar.
        config.refresh()

        view_search.apply {
            isFocusable = false
            img_search_close.visibility = View.GONE
            // The field works only as a button. Focus, cursor and selection are turned off, so a
            // tap opens the search screen instead of the keyboard.
            findViewById<EditText>(R.id.et_search_key)?.apply {
                isCursorVisible = false
                setTextIsSelectable(false)
                isFocusable = false
                isFocusableInTouchMode = false
                hint = "请输入车架号/车牌号/联系人姓名/手机号码"

                setText(null)

                // 跳转搜索页面
                var currentTime = 0L
                // currentTime belongs to this listener alone and starts at 0, so the first tap
                // always goes through. After a tap is accepted at time t, a tap at t+500 ms is
                // ignored and one at t+1200 ms goes through.
                setOnClickListener {
                    if (System.currentTimeMillis() - currentTime > 1000) {
                        currentTime = System.currentTimeMillis()

                        AnalyticsTracker.track(
                            "collision",
                            "collision_list",
                            "click_collision_search"
                        )

                        startActivity(
                            Intent(
                                this@RescueListActivity,
                                RescueListSearchActivity::class.java
                            )
                        )
                    }
                }
            }
        }

        // Gives ViewPager2 the fragment instances built earlier, looked up by position.
        view_pager.adapter = object : androidx.viewpager2.adapter.FragmentStateAdapter(this) {

            override fun getItemCount(): Int = fragmentList.size

            override fun createFragment(position: Int): androidx.fragment.app.Fragment {
                return fragmentList[position]
            }
        }


        tabHelper.setTabs(FollowState.labels)


        // Pull-to-refresh is on only while the app bar is fully expanded (offset 0), so a downward
        // drag on a collapsed bar expands it instead of refreshing.
        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            swipe_refresh_layout.isEnabled = verticalOffset == 0
        })

        swipe_refresh_layout.setOnRefreshListener {
            reloadFragments()
        }

        // Positions 0 to 4 each send their own tab event; any other position sends nothing.
        tabHelper.setOnTabSelectedListener {
            when (it) {
                0 -> AnalyticsTracker.track(
                    "collision",
                    "collision_list",
                    "tab_collision_pending"
                )
                1 -> AnalyticsTracker.track(
                    "collision",
                    "collision_list",
                    "tab_collision_follow"
                )
                2 -> AnalyticsTracker.track(
                    "collision",
                    "collision_list",
                    "tab_collision_arrived"
                )
                3 -> AnalyticsTracker.track(
                    "collision",
                    "collision_list",
                    "tab_collision_finished"
                )
                4 -> AnalyticsTracker.track(
                    "collision",
                    "collision_list",
                    "tab_collision_noback"
                )
            }
        }
    }

    override fun initObserver() {
        super.initObserver()

        // Only Loaded states are handled, and null data shows as 0. The count text changes only
        // for store users, but the toolbar is refreshed for everyone.
        observe(viewModel.rejectCountState) { state ->
            if (state is LoadState.Loaded) {
                val data = state.data() as Int?
                val config = toolbarConfig
                if (orgs == UserOrgType.STORE.key) {
                    config.rightCountText = (data ?: 0).toString()
                }
                config.refresh()
            }
        }

        // Each of these event streams triggers the same full reload of the count and the
        // fragments.
        CounterHolder.payConfirmed.observeEvent {
            reloadFragments()
        }

        CounterHolder.insurancePushSaved.observeEvent {
            reloadFragments()
        }

        LongLiveDataHolder.longLiveData4.observeEvent {
            reloadFragments()
        }

        SearchEventSource.reloadMenuEvent().observeEvent {
            reloadFragments()
        }

        CounterHolder.notReturningSaved.observeEvent {
            reloadFragments()
        }

        CounterHolder.arrivalSaved.observeEvent {
            reloadFragments()
        }
    }

    override fun initData() {
        super.initData()

        // Only store users request the rejected count, since only their toolbar shows it.
        if (orgs == UserOrgType.STORE.key) {
            viewModel.getRejectRescueCount()
        }

        // 埋点
        AnalyticsTracker.track("collision", "all_tab", "click_all_tab")
    }

    private fun reloadFragments() {
        if (orgs == UserOrgType.STORE.key) {
            viewModel.getRejectRescueCount()
        }

        // Sends the same filter to every fragment, not just the visible tab.
        fragmentList.forEach { it.updateSelection(selectedOrgIds, isOnlySelf) }
    }

    /**
     * Sets the tab to its label followed by the count, and a negative count shows as 0. For
     * example, count -1 at index 2 gives the third label plus " 0". An index past the last label
     * is ignored.
     */
    fun updateTabTitle(count: Int, index: Int) {
        if (index >= FollowState.labels.size) return
        tabHelper.setTabTitle(
            "${FollowState.labels[index]} ${if (count < 0) 0 else count}",
            index
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A reload happens only for request code 219 with RESULT_OK. Any other result is passed to
        // super and nothing more.
        if (requestCode == 219 && resultCode == Activity.RESULT_OK) {
            reloadFragments()
        }
    }
}
