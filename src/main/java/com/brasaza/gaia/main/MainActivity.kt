/*
 * Hosts the app's three bottom tabs (workbench, data, mine) as fragments that are added once to
 * one container and then switched with show/hide, so each fragment keeps its state while hidden.
 * Each tab switch also rebuilds the shared toolbar and moves the selected state to that tab's text
 * and icon views. initView sets the workbench as the starting tab, adds the fragments, wires the
 * tab listeners, and sends the user back to login if the current organisation has infoSet
 * explicitly false. initData starts OSS, asks for a version update, and registers the device with
 * the user id and push registration id.
 */
package com.brasaza.gaia.main

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.View
import cn.jpush.android.api.JPushInterface
import com.hjq.toast.ToastUtils
import com.brasaza.gaia.R
import com.brasaza.gaia.account.LoginActivity
import com.brasaza.gaia.account.SelectShopActivity
import com.brasaza.gaia.account.model.UserOrgType
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.main.fragments.DataFragment
import com.brasaza.gaia.main.fragments.MineFragment
import com.brasaza.gaia.main.fragments.WorkBenchFragment
import com.brasaza.gaia.main.model.MenuModel
import com.brasaza.gaia.qrcode.activity.QRCodeScanActivity
import com.brasaza.gaia.search_info.activity.SearchInfoActivity
import com.tencent.mmkv.MMKV
import com.xiaomi.mipush.sdk.MiPushClient
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import unnamed.ActivityStackManager
import unnamed.AnalyticsTracker
import unnamed.AppHelper
import unnamed.GsonHelper
import unnamed.PermissionMessages
import unnamed.ToastHelper
import unnamed.UserSession

class MainActivity : BaseActivity() {

    private val TAG = MainActivity::class.java.simpleName

    /**
     * Lazy, but initView adds all three fragments, so this only delays building it until then;
     * dataFragment is built when the activity is constructed.
     */
    private val workBenchFragment: WorkBenchFragment by lazy {
        WorkBenchFragment()
    }
    private val dataFragment = DataFragment()
    private val mineFragment: MineFragment by lazy {
        MineFragment()
    }

    /**
     * All six tab views (text plus icon for each tab), used to move the selected state and by
     * setTabsVisible. Because findViewById runs on first access, the layout must already be
     * inflated when the lazy is first read.
     */
    private val tabViews: Array<View> by lazy {
        arrayOf(
                findViewById(R.id.tv_work_bench),
                findViewById(R.id.img_work_bench),
                findViewById(R.id.tv_data)
                , findViewById(R.id.img_data)
                , findViewById(R.id.tv_mine),
                findViewById(R.id.img_mine)
        )
    }
    /**
     * Each tab has a text and an icon view. Both get the same click handler and the same selected
     * state, so tapping either one switches the tab.
     */
    private val workBenchTabViews: Array<View> by lazy {
        arrayOf(
                findViewById(R.id.tv_work_bench),
                findViewById(R.id.img_work_bench)
        )
    }
    private val dataTabViews: Array<View> by lazy {
        arrayOf(
                findViewById(R.id.tv_data),
                findViewById(R.id.img_data)
        )
    }
    private val mineTabViews: Array<View> by lazy {
        arrayOf(
                findViewById(R.id.tv_mine),
                findViewById(R.id.img_mine)
        )
    }

    /**
     * Starts at 0, so the first back press is always more than 2000 ms later and only shows the
     * hint.
     */
    private var lastBackPressTime: Long = 0

    /**
     * Read once and cached for the activity's lifetime. The userInfoLiveData observer reads
     * UserSession directly, so later changes show up there and not here.
     */
    private val canSwitch: Boolean by lazy {
        UserSession.userInfo?.canSwitch == true
    }

    /**
     * Right-hand toolbar text on the mine tab: "switch store" for store users, "switch group" for
     * others, or empty when switching is not allowed.
     */
    var pageTitle = ""
    private val layoutResId = R.layout.activity_main

    /**
     * Cached on first read. Every store-versus-other branch in this class uses this value, not a
     * fresh session lookup.
     */
    private val userType by lazy {
        UserSession.loginUserOrgType
    }

    /**
     * Two presses within 2000 ms exit the app. Example: a press at t=10000 shows the toast, and a
     * press at t=11500 (difference 1500) exits. If the second press comes at t=13000 instead
     * (difference 3000), the toast shows again. The timestamp is updated after either branch, so
     * each press starts a new window.
     */
    override fun onBackPressed() {

        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            ToastHelper.show("再按一次退出应用")
        } else {
            super.onBackPressed()
            ActivityStackManager.instance.exitApp()
        }
        lastBackPressTime = System.currentTimeMillis()

    }

    override val layoutId: Int
        get() {
        return layoutResId
    }

    override fun initView() {
        super.initView()
        disableRefreshLayout()

        // Computed once here from the cached canSwitch. The observer in initTabListeners
        // recomputes it when the user info changes.
        pageTitle = if (userType == UserOrgType.STORE.key) {
            if (canSwitch) "切换店" else ""
        } else {
            if (canSwitch) "切换集团" else ""
        }

        // The workbench is the starting tab, so its text and icon start selected.
        workBenchTabViews.forEach { it.isSelected = true }


        // Workbench toolbar. Only store users get the scan icon and the search box. The same block
        // is repeated in the workbench tab listener, so a change here must also be made there.
        toolbarConfig.apply {
            backVisible = false
            title = "工作台"
            if (userType == UserOrgType.STORE.key) {
                rightIconRes = R.mipmap.ic_qrcode_scan
                // The scan icon asks for the camera permission group at runtime. If granted, it
                // opens the QR scanner. If denied, it explains why in a dialog that can jump to
                // the system settings.
                rightClickAction = {
                    AnalyticsTracker.track(
                            "app_qr_verify",
                            "app_qr_verify",
                            "app_click_coupon_verify"
                    )
                    AndPermission.with(this@MainActivity)
                            .runtime()
                            .permission(
                                    Permission.Group.CAMERA
                            ).onGranted{
                                startActivity(Intent(this@MainActivity, QRCodeScanActivity::class.java))
                            }.onDenied { permissions ->
                                val sb = StringBuilder()
                                // Each denied permission adds one line. A permission with no entry
                                // in PermissionMessages still adds a newline, which gives a blank
                                // line.
                                permissions.forEach {
                                    if (PermissionMessages.messages.containsKey(it)) {
                                        sb.append(PermissionMessages.messages[it])
                                    }
                                    sb.append("\n")
                                }
                                KAlertDialog.show(this@MainActivity) {
                                    this.title = "权限申请"
                                    this.message = "应用需要以下权限才能正常使用:\n\n${sb}\n"
                                    this.positiveText = "去设置"
                                }.onPositiveButtonClick {
                                    // A "package:" URI with ACTION_APPLICATION_DETAILS_SETTINGS
                                    // opens this app's own settings page, where the user can grant
                                    // the permission by hand.
                                    val packageURI = Uri.parse("package:${this@MainActivity.applicationContext.packageName}")
                                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                                    this@MainActivity.startActivity(intent)
                                    it.dismiss()
                                }

                            }
                            .start()

                }
                searchEnabled = true
                searchHint = "车架号/车牌号/客户姓名/手机号"
                // Converts 30dp to pixels for the current density. For example, at density 2.0
                // this gives 60px. toInt truncates any fraction.
                searchMarginEnd = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                30f,
                                this@MainActivity.resources.displayMetrics
                        ).toInt()
                // The search box cannot take focus, and a click opens SearchInfoActivity instead,
                // so it acts as an entry button rather than an input field.
                searchFocusable = false
                searchClickAction = {
                    openSearchInfo()
                }

            }
        }.refresh()

        // All three fragments are added in one transaction and then only shown or hidden. The
        // show/hide calls in the listeners rely on them already being added here.
        with(supportFragmentManager.beginTransaction()) {
            add(R.id.fl_main_container, workBenchFragment)
            add(R.id.fl_main_container, dataFragment)
            add(R.id.fl_main_container, mineFragment)
            show(workBenchFragment)
            hide(dataFragment)
            hide(mineFragment)
            commit()
        }

        // Listeners are wired after the fragments are added, because every handler shows or hides
        // those fragment instances.
        initTabListeners()

        // Picks the organisation whose orgId matches lastLoginOrgId. The result is null if there
        // is no user info, no orgs, or no match.
        val currentOrganization =  UserSession.userInfo?.orgs?.firstOrNull {
                    it?.orgId == UserSession.userInfo?.lastLoginOrgId
                }
        // Fires only when infoSet is exactly false; a null infoSet does not trigger it. The dialog
        // cannot be cancelled, so the only way out is the button that returns to login.
        if (currentOrganization != null && currentOrganization.infoSet == false) {
            KAlertDialog.show(this@MainActivity) {
                this.title = "提示"
                this.message = (
                        "${currentOrganization.orgName}店\n未进行店铺设置，请联系有店铺设置权限的管理员前往WEB端进行登录设置，设置后方可正常进入"
                )
                this.positiveText = "好的"
                this.cancelable = false
                this.canceledOnTouchOutside = false
            }.onPositiveButtonClick {
                it.dismiss()
                val intent = Intent(this@MainActivity, LoginActivity::class.java)
                startActivity(intent)
                finish()
                // Finishes every activity on the stack except the login screen that was just
                // started, so login becomes the only remaining screen.
                ActivityStackManager.instance.activityStack?.forEach {
                    if (it?.javaClass != LoginActivity::class.java) {
                        it?.finish()
                    }
                }
            }
        }
        AnalyticsTracker.track(
                "nav",
                "homepage",
                "click_home"
        )
    }

    /**
     * Runs OSS setup, the version check, and device registration in that order. A missing userId
     * is sent as an empty string along with the push registration id.
     */
    override fun initData() {
        super.initData()
        AliOssHelper.initOss()
        baseMainVM.loadVersionUpdate()
        baseMainVM.saveDeviceInfo(UserSession.userId ?: "", JPushInterface.getRegistrationID(AppHelper.context))
        AnalyticsTracker.track(
                "login",
                "login",
                "click_login"
        )

        // The MiPush registration id is only written to the debug log here.
        val miId = MiPushClient.getRegId(this)
        Log.d("jiguang", "miId: " + miId)
    }


    private fun initTabListeners() {
        workBenchTabViews.forEach {
            // Declared per view, so a tab's text and icon each have their own debounce timer.
            // Example: clicks at 5000 and 5600 on the same view mean the second is ignored (600 ≤
            // 1000), while a click at 6100 is accepted. A negative difference, from a clock that
            // moved backwards, is also accepted.
            var lastClickTime = 0L
            it?.setOnClickListener {
                // ignore repeated clicks within one second
                if (System.currentTimeMillis() - lastClickTime > 1000
                        || System.currentTimeMillis() - lastClickTime < 0
                ) {
                    lastClickTime = System.currentTimeMillis()
                    AnalyticsTracker.track(
                            "nav",
                            "workbench",
                            "click_workbench"
                    )
                    supportFragmentManager.beginTransaction().apply {
                        show(workBenchFragment)
                        hide(dataFragment)
                        hide(mineFragment)
                        commit()
                    }
                    // Calls reset() and then re-applies the same workbench settings as initView.
                    // Keep the two copies in step.
                    toolbarConfig.apply {
                        reset()
                        backVisible = false
                        title = "工作台"
                        if (userType == UserOrgType.STORE.key) {
                            rightIconRes = R.mipmap.ic_qrcode_scan
                            rightClickAction = {
                                AnalyticsTracker.track(
                                        "app_qr_verify",
                                        "app_qr_verify",
                                        "app_click_coupon_verify"
                                )
                                AndPermission.with(this@MainActivity)
                                        .runtime()
                                        .permission(
                                                Permission.Group.CAMERA
                                        ).onGranted{
                                            startActivity(Intent(this@MainActivity, QRCodeScanActivity::class.java))
                                        }.onDenied { permissions ->
                                            val sb = StringBuilder()
                                            permissions.forEach {
                                                if (PermissionMessages.messages.containsKey(it)) {
                                                    sb.append(PermissionMessages.messages[it])
                                                }
                                                sb.append("\n")
                                            }
                                            KAlertDialog.show(this@MainActivity) {
                                                this.title = "权限申请"
                                                this.message = "应用需要以下权限才能正常使用:\n\n${sb}\n"
                                                this.positiveText = "去设置"
                                            }.onPositiveButtonClick {
                                                val packageURI = Uri.parse("package:${this@MainActivity.applicationContext.packageName}")
                                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                                                this@MainActivity.startActivity(intent)
                                                it.dismiss()
                                            }

                                        }
                                        .start()

                            }
                            searchEnabled = true
                            searchHint = "车架号/车牌号/客户姓名/手机号"
                            searchMarginEnd = TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP,
                                            30f,
                                            this@MainActivity.resources.displayMetrics
                                    ).toInt()
                            searchFocusable = false
                            searchClickAction = {
                                openSearchInfo()
                            }

                        }
                    }.refresh()
                    // Selects only the workbench pair and clears the other four views.
                    tabViews.forEach { tabView ->
                        tabView.isSelected = workBenchTabViews.contains(tabView)
                    }
                }
            }
        }
        dataTabViews.forEach {
            var lastClickTime = 0L
            it?.setOnClickListener {
                // ignore repeated clicks within one second
                if (System.currentTimeMillis() - lastClickTime > 1000
                        || System.currentTimeMillis() - lastClickTime < 0
                ) {
                    lastClickTime = System.currentTimeMillis()
                    AnalyticsTracker.track(
                            "nav",
                            "data_analyze",
                            "click_data_analyze"
                    )
                    // Reads the cached menu JSON from this user's MMKV store. If there is no
                    // userId, the string is empty, or parsing fails, data is null and the click
                    // does nothing, with no toast.
                    val data = UserSession.userId?.let {
                        MMKV.mmkvWithID(UserSession.userId).getString("KEY_OF_CACHE_DATA_MENU", "")
                    }?.let {
                        return@let if (it.isEmpty()) null else runCatching {
                            GsonHelper.gson.fromJson(
                                    it,
                                    MenuModel::class.java
                            )
                        }.getOrNull()
                    }
                    data?.let {
                        // Only auth == true opens the tab. A false or null auth shows the
                        // no-permission toast instead.
                        if (data.auth == true) {
                            supportFragmentManager.beginTransaction().apply {
                                hide(workBenchFragment)
                                show(dataFragment)
                                hide(mineFragment)
                                commit()
                            }

                            toolbarConfig.apply {
                                reset()
                                // The data tab hides the whole toolbar, so the other tabs must set
                                // toolbar visibility again when they take over.
                                toolbarVisible = false
                                backVisible = false
                                title = "数据"
                            }.refresh()
                            tabViews.forEach { tabView ->
                                tabView.isSelected = dataTabViews.contains(tabView)
                            }

                            // Called after the commit and the toolbar change, every time the data
                            // tab is opened.
                            dataFragment.showWebPage()
                        } else {
                            ToastUtils.show(getString(R.string.str_function_no_permission))
                        }
                    }
                }
            }
        }
        mineTabViews.forEach {
            var lastClickTime = 0L
            it?.setOnClickListener {
                // ignore repeated clicks within one second
                if (System.currentTimeMillis() - lastClickTime > 1000
                        || System.currentTimeMillis() - lastClickTime < 0
                ) {
                    lastClickTime = System.currentTimeMillis()
                    AnalyticsTracker.track(
                            "nav",
                            "mine",
                            "click_mine"
                    )
                    supportFragmentManager.beginTransaction().apply {
                        hide(workBenchFragment)
                        hide(dataFragment)
                        show(mineFragment)
                        commit()
                    }

                    // The right title shows pageTitle, and its action opens SelectShopActivity.
                    // The action is set even when pageTitle is empty.
                    toolbarConfig.apply {
                        reset()
                        backVisible = false
                        rightTitle = pageTitle
                        rightTitleColor = R.color.font_g3
                        rightClickAction = {
                            startActivity(Intent(this@MainActivity, SelectShopActivity::class.java))
                            AnalyticsTracker.track(
                                    "switch_store",
                                    "switch_store",
                                    "click_switch_store"
                            )
                        }
                        title = "我的"
                    }.refresh()
                    tabViews.forEach { tabView ->
                        tabView.isSelected = mineTabViews.contains(tabView)
                    }
                }
            }
        }

        // Registered once, when initView calls this method. On each user-info change it rebuilds
        // pageTitle from the live session rather than the cached canSwitch, then refreshes the
        // toolbar.
        observe(UserSession.userInfoLiveData) {
            pageTitle = if (userType == UserOrgType.STORE.key) {
                if (UserSession.userInfo?.canSwitch == true) "切换店" else ""
            } else {
                if (UserSession.userInfo?.canSwitch == true) "切换集团" else ""
            }
            toolbarConfig.refresh()
        }
    }

    /**
     * Shows or hides all six tab views together. GONE also removes them from the layout.
     */
    fun setTabsVisible(visible: Boolean) {
        tabViews.forEach {
            it.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    private fun openSearchInfo() {
        startActivity(Intent(this, SearchInfoActivity::class.java))
    }

    /**
     * print writes to standard output, not to the Android log.
     */
    override fun onRestart() {
        super.onRestart()
        print("onRestart")
    }

    override fun onResume() {
        super.onResume()
        print("onResume")
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        print("onResumeFragments")
    }
}
