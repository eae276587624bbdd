/*
 * Lets the logged-in user pick an organization from a list loaded through SelectShopVM, with the
 * search box filtering that cached list locally. Tapping an unchecked entry submits it. On success
 * the checked flags are recomputed from the session, and the screen either just closes (when
 * equityType matches a SubsidyType key) or reloads the menu and opens MainActivity. An empty list
 * shows a non-cancelable dialog whose only action logs out through AccountSecurityVM, and the exit
 * observer then returns to LoginActivity.
 */
package com.brasaza.gaia.account

import android.content.Intent
import android.util.TypedValue
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.jpush.android.api.JPushInterface
import com.brasaza.gaia.R
import com.brasaza.gaia.account.adapter.SelectShopListAdapter
import com.brasaza.gaia.account.model.UserOrg
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.account.viewmodel.AccountSecurityVM
import com.brasaza.gaia.account.viewmodel.SelectShopVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.main.MainActivity
import com.tencent.mmkv.MMKV
import unnamed.ActivityStackManager
import unnamed.ErrorHandler
import unnamed.ListDividerDecoration
import unnamed.SearchEventSource
import unnamed.SearchViewHolder
import unnamed.SubsidyType
import unnamed.ToastHelper
import unnamed.UserSession
import unnamed.postEvent
import unnamed.StringUtils.valueOrFallback
import org.koin.androidx.viewmodel.ext.android.viewModel

class SelectShopActivity : BaseActivity() {

    companion object {

    }

    // 当前登录的机构类型
    private val userId = UserSession.loginUserOrgType

    /**
     * Full result of the last successful load; search filtering reads from it but never replaces
     * it, so clearing the query restores every entry, and it stays null until the first load
     * arrives.
     */
    var shopList: ArrayList<UserOrg>? = null

    val viewModel: SelectShopVM by viewModel()

    val securityViewModel: AccountSecurityVM by viewModel()

    private val adapter: SelectShopListAdapter by lazy {
        SelectShopListAdapter()
    }

    /** 首次进门店选择页面 */
    private val firstSetShop: Boolean by lazy {
        // Read from the launch extras and forwarded to ErrorHandler when submitting an
        // organization fails.
        bundle.getBoolean("KEY_OF_FIRST_SET_SHOP", false)
    }

    private val equityType: String? by lazy {
        // When this matches any SubsidyType key, a successful selection only finishes this screen
        // instead of opening MainActivity.
        bundle.getString("KEY_OF_EQUITY_TYPE")
    }

    override val layoutId: Int = R.layout.activity_selected_shop

    override fun initView() {
        super.initView()
        val title = if (UserOrgType.isCorporation(userId)) "选择集团" else "选择单店"
        toolbarConfig.apply {
            this.title = title
        }.refresh()

        disableRefreshLayout()

        // The adapter's retry action and pull-to-refresh both reload through initData, which
        // drives shopsState back through Loading.
        adapter.setRetryCallback(this@SelectShopActivity::initData)
        val swiprLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2)
        swiprLayout.setOnRefreshListener { initData() }

        SearchViewHolder(findViewById(R.id.view_search_shop)).bind(
            hint = "请输入名字",
            onTextChanged = {
                if (it.isEmpty()) {
                    adapter.setNewData(shopList)
                } else {
                    // Case-sensitive substring match, and entries with a null name are dropped;
                    // with names "A店" and "B店", the query "A" keeps only "A店".
                    val filterList = shopList?.filter { org ->
                        org.name?.contains(it) == true
                    }
                    adapter.setNewData(filterList)
                }
            }
        )

        adapter.setOnItemClickListener { _, view, position ->
            val item = adapter.data[position] as UserOrg
            // Tapping the organization that is already checked closes the screen without sending a
            // request.
            if(item.checked) finish() else {
                viewModel.submitOrg(item.id)
            }
        }

        findViewById<RecyclerView>(R.id.recycler_view_shop).apply {
            addItemDecoration(
                ListDividerDecoration(
                    size = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        1f,
                        this@SelectShopActivity.resources.displayMetrics
                    ).toInt()
                )
            )
            adapter = this@SelectShopActivity.adapter
        }
    }

    override fun initData() {
        viewModel.loadShops()
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.shopsState) { state ->
            // 获取门店列表
            if (state is LoadState.Loading) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isRefreshing = true
            }
            if (state is LoadState.Loaded) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isRefreshing = false
                shopList = state.data()
                adapter.setNewData(state.data())
                // Both a null and an empty list count as an unauthorized account, leaving no way
                // forward except logging out.
                if (state.data<List<UserOrg>>().isNullOrEmpty()) {
                    adapter.showEmpty()
                    KAlertDialog.show(this) {
                        message = "当前账号未授权, 无法进入!"
                        positiveText = "确定"
                        cancelable = false
                        canceledOnTouchOutside = false
                    }.onPositiveButtonClick {
                        // The dialog closes right after logout starts; navigation happens in the
                        // exitState observer.
                        securityViewModel.exitLogin()
                        it.dismiss()
                    }
                }
            }
            if (state is LoadState.LoadError) {
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout2).isRefreshing = false
                state.exception.let {
                    ToastHelper.show(it?.message.toString().valueOrFallback("网络异常"))
                }
                adapter.showError()
            }
        }

        observe(viewModel.altSubmitState) { state ->
            // 保存门店信息
            if (state is LoadState.Loaded) {
                dismissProgress()
                //赋值
                shopList?.forEach {
                    // Check marks are taken from the session's lastLoginOrgId rather than the
                    // tapped item, so they follow whatever the session holds after submitting.
                    it.checked = it.id == UserSession.userInfo?.lastLoginOrgId
                }
                //更新
                adapter.setNewData(shopList)

                // Same rule as the refresh-event handler below, except this branch also posts the
                // menu-reload event before opening MainActivity.
                if(!equityType.isNullOrEmpty() && SubsidyType.allTypes.filter { it.key == equityType }.size > 0) {
                    //不跳转, 返回
                    finish()
                } else {
                    // 跳转到首页
                    SearchEventSource.reloadMenuEvent().postEvent()
                    startActivity(Intent(this@SelectShopActivity, MainActivity::class.java))
                    finish()
                }
            }
            if (state is LoadState.Loading) {
                showProgress()
            }
            if (state is LoadState.LoadError) {
                dismissProgress()
                // Passes firstSetShop along with the exception so the handler can react to a
                // first-time selection.
                ErrorHandler.handleError(state.exception, firstSetShop)
            }
        }

        observe(securityViewModel.exitState) { state ->
            if (state is LoadState.Loading) {
                showProgress()
            }
            if (state is LoadState.Loaded) {
                dismissProgress()
                // Only a successful logout resets the push alias, removes the stored ticket and
                // clears the session before opening the login screen.
                JPushInterface.setAlias(this, 200, "exit_app")
                MMKV.defaultMMKV().removeValueForKey("MMKV_KEY_OF_TICKET")
                UserSession.clearSession()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
                // This screen is already finishing, so the loop closes every other stacked
                // activity that is not a LoginActivity.
                ActivityStackManager.instance.activityStack?.forEach {
                    if(it != null && it::class.java != LoginActivity::class.java) it.finish()
                }
            }
            // On failure the user still lands on login, but the push alias, ticket and session are
            // left untouched.
            if (state is LoadState.LoadError) {
                dismissProgress()
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
                ActivityStackManager.instance.activityStack?.forEach {
                    if(it != null && it::class.java != LoginActivity::class.java) it.finish()
                }
            }
        }

        // Dismisses progress and applies the same close-or-open-MainActivity rule as a successful
        // submit, without posting the menu-reload event.
        observeEvent(SearchEventSource.refreshEvent()) {
            dismissProgress()

            if(!equityType.isNullOrEmpty() && SubsidyType.allTypes.filter { it.key == equityType }.size > 0) {
                //不跳转, 返回
                finish()
            } else {
                // 跳转到首页
                startActivity(Intent(this@SelectShopActivity, MainActivity::class.java))
                finish()
            }
        }

    }

}
