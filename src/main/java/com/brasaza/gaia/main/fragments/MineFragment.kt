/*
 * Shows the profile screen: a RecyclerView with a header card for the signed-in user's name,
 * organisation, job, phone and portrait, followed by six fixed settings rows. initArguments puts
 * the lazily built adapter, header and row list onto the view, and initView subscribes to user
 * info, to the versionChecked event and to the view model's version-check state. A finished
 * version check stores or clears the cached version in MMKV and then posts versionChecked. That
 * event makes the fragment compare the cached version with the installed one and set the red point
 * on row 0.
 */
package com.brasaza.gaia.main.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.brasaza.gaia.CommonSettingActivity
import com.brasaza.gaia.R
import com.brasaza.gaia.account.AccountSecurityActivity
import com.brasaza.gaia.account.EditPersonDataActivity
import com.brasaza.gaia.account.FeedbackActivity
import com.brasaza.gaia.account.ServiceProtocolActivity
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.model.SuperTextConfig
import com.brasaza.gaia.core.net.AliOssHelper
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.utils.SuperTextAdapter
import com.brasaza.gaia.main.ShareAppQCImageActivity
import com.brasaza.gaia.main.model.VersionUpdate
import com.brasaza.gaia.main.viewmodel.MainVM
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AnalyticsTracker
import unnamed.AppHelper
import unnamed.BaseFragment
import com.chad.library.adapter.base.BaseQuickAdapter
import unnamed.ListComparator
import unnamed.SharedLongHolder
import unnamed.StringUtils
import unnamed.UserSession
import unnamed.ViewModelResolver
import unnamed.DeviceInfo.getVersionName
import unnamed.postEvent
import unnamed.refresh

/**
 * 个人信息
 */
class MineFragment : BaseFragment() {
    private val tag: String = MineFragment::class.java.simpleName
    /**
     * Resolved lazily on first use, with this fragment passed as the owner to ViewModelResolver.
     */
    private val mainVM: MainVM by lazy { ViewModelResolver.getViewModel(this, MainVM::class, null, null) as MainVM }

    /**
     * 适配器
     */
    private val adapter: SuperTextAdapter by lazy {
        val adapter = SuperTextAdapter()
        // The position i is used directly as an index into configData, so each case must match the
        // order in which the rows are added there.
        adapter.setOnItemClickListener(
            BaseQuickAdapter.OnItemClickListener { _, _, i ->
                when (i) {
                    0 -> {
                        AnalyticsTracker.track("version_info", "version_info", "click_version_info")
                        val d = configData[i]
                        // Tapping row 0 starts a new check only while its red point is showing and
                        // a context exists. The result arrives through mineVersionState, which is
                        // observed in initView.
                        if (d.showRedPoint && context != null) {
                            //判断是否有更新
                            mainVM.loadMineVersionUpdate()
                        }
                    }
                    1 -> {
                        // 服务协议与隐私政策
                        AnalyticsTracker.track("service_protocol", "service_protocol", "click_service_protocol")
                        activity?.startActivity(Intent(activity, ServiceProtocolActivity::class.java))
                    }
                    2 -> {
                        AnalyticsTracker.track("account_security", "account_security", "click_account_security")
                        // 跳转到-帐号与安全
                        activity?.startActivity(Intent(activity, AccountSecurityActivity::class.java))
                    }
                    3 -> {
                        // 消息推送的逻辑
                        AnalyticsTracker.track("message_push", "message_push", "click_message_push")
                        activity?.startActivity(Intent(activity, CommonSettingActivity::class.java))
                    }
                    4 -> {
                        // 意见反馈
                        activity?.startActivity(Intent(activity, FeedbackActivity::class.java))
                    }
                    5 -> {
                        AnalyticsTracker.track("my", "share", "click_on_the_icon")
                        activity?.startActivity(Intent(activity, ShareAppQCImageActivity::class.java))
                    }
                }
            })
        adapter
    }

    /**
     * 头部
     */
    private val headerView: View by lazy {
        // 设置头部
        val view = LayoutInflater.from(context).inflate(R.layout.view_hearder_mine, null)

        //设置头部高度
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 162f, view.context.resources.displayMetrics).toInt()
        // -1 is MATCH_PARENT for the width. The height is 162dp in pixels, for example 486 px at a
        // density of 3.0.
        val layoutParams = LinearLayout.LayoutParams(-1, height)
        view.layoutParams = layoutParams

        // The closure captures lastClick, so a click is ignored unless more than 1000 ms have
        // passed since the last accepted one.
        var lastClick = 0L
        view.setOnClickListener {
            if (System.currentTimeMillis() - lastClick > 1000L) {
                lastClick = System.currentTimeMillis()

                AnalyticsTracker.track("person_data", "person_data", "click_person_data")
                // The edit screen opens only when the fragment is attached to an activity that is
                // a BaseActivity.
                val lastCtx = activity ?: return@setOnClickListener
                if (lastCtx is BaseActivity) {
                    lastCtx.startActivity(Intent(lastCtx, EditPersonDataActivity::class.java))
                }
            }
        }
        return@lazy view
    }

    /**
     * 数据
     */
    private val configData: ArrayList<SuperTextConfig> by lazy {
        val list = ArrayList<SuperTextConfig>()
        // The version name comes from the package manager and goes through valueOrFallback. It is
        // null when AppHelper.context is missing.
        val version = AppHelper.context?.packageManager?.getPackageInfo(AppHelper.context?.packageName, 0)?.versionName?.let { StringUtils.valueOrFallback(it)}
        // The id and the list index match, and updateVersionInfo and the click handler both assume
        // that row 0 is the version row.
        list.add(0, SuperTextConfig(0, "版本信息", version))
        list.add(1, SuperTextConfig(1, "服务协议与隐私政策"))
        list.add(2, SuperTextConfig(2, "账号与安全"))
        list.add(3, SuperTextConfig(3, "消息推送"))
        list.add(4, SuperTextConfig(4, "意见反馈"))
        list.add(5, SuperTextConfig(5, "分享星河给好友"))
        return@lazy list
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated without a parent, so the root keeps no layout params from the
        // container.
        return inflater.inflate(R.layout.fl_mine, null)
    }

    override fun initArguments() {
        super.initArguments()
        // requireView throws IllegalStateException if this runs before onCreateView has returned a
        // view.
        val recyclerView = this.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = this.adapter
        // The header is added before the rows are set, so it sits above row 0.
        this.adapter.addHeaderView(headerView)
        this.adapter.setNewData(configData)
    }

    override fun initView() {
        super.initView()

        // Each emission rewrites the header. The name falls back from the card name to the account
        // name to a default text, and the phone falls back from the card phone to the account
        // phone to "--".
        observe(UserSession.userInfoLiveData) {
            // 进行刷新
            headerView.findViewById<TextView>(R.id.tv_user_name).text = it?.businessCard?.cardName ?: it?.name ?: "用户"
            // 所在地
            val orgNameList = it?.businessCard?.cardOrgName
            headerView.findViewById<TextView>(R.id.tv_address).text = StringUtils.suffixOrFallback(orgNameList)
            headerView.findViewById<TextView>(R.id.tv_job_name).text = it?.businessCard?.cardPost ?: "请编辑你的职位"
            headerView.findViewById<TextView>(R.id.tv_user_phone).text = it?.businessCard?.cardPhone ?: it?.phone ?: "--"
            // 进行异步取图片
            GlobalScope.launch {
                // The portrait URL is built on a background coroutine and then applied on the main
                // thread. A null URL becomes an empty Uri.
                val ossFilePath = AliOssHelper.generatePublicUrl(it?.businessCard?.cardHeadUrl)
                val resultUri = Uri.parse(ossFilePath ?: "")
                withContext(Dispatchers.Main) {
                    headerView.findViewById<SimpleDraweeView>(R.id.img_portrait).setImageURI(resultUri, this)
                }
            }
        }

        // 监听版本更新
        observeSinceCreated(SharedLongHolder.versionChecked) {
            // 不为空,说明开启了版本更新
            val cachedUpdateVersion = MMKV.defaultMMKV().getString("KEY_OF_VERSION_UPDATE_FREQUENCY", "")?.toLowerCase()?.replace("v", "")
            // 本地当前的版本号
            val currentVersion = AppHelper.context?.getVersionName()?.toLowerCase()?.replace("v", "")
            // Both versions are lowercased and every "v" is removed, so "V2.3.1" becomes "2.3.1".
            // With no cached version, no update is known, so the red point is cleared.
            if (cachedUpdateVersion.isNullOrBlank()) {
                // 设置版本无更新
                updateVersionInfo(false)
                return@observeSinceCreated
            }
            // 当前版本号为空,则标记为无更新
            if (currentVersion.isNullOrBlank()) {
                // 设置版本无更新
                updateVersionInfo(false)
                return@observeSinceCreated
            }
            // An exception thrown during the comparison is swallowed and leaves row 0 as it was.
            try {
                // Splitting on dots turns "2.3.1" into ["2","3","1"].
                val cachedParts = cachedUpdateVersion.split(".")
                val installedParts = currentVersion.split(".")
                if (cachedParts.isNullOrEmpty() || installedParts.isNullOrEmpty()) {
                    // 设置版本无更新
                    updateVersionInfo(false)
                } else {
                    // 比对本地缓存的版本与当前版本
                    val hasNewerVersion = ListComparator.compareLists(cachedParts, installedParts)
                    // The cached parts are passed first and the installed parts second, and a null
                    // result counts as no update.
                    updateVersionInfo(hasNewerVersion ?: false)
                }
                Log.d(tag, "")
            } catch (ex: Throwable) {
            }
        }
        // The progress dialog tracks the request. An update result stores its version number for
        // the comparison above, while a no-update result removes both cached keys, which clears
        // the red point once versionChecked is handled.
        observe(mainVM.mineVersionState) {
            if (it is LoadState.Loading) {
                showProgressDialog()
            }
            if (it is LoadState.Loaded) {
                dismissProgressDialog()
                // The !! throws if a Loaded state carries no data.
                val result = it.data<VersionUpdate>()!! as VersionUpdate
                if (result.update) {
                    MMKV.defaultMMKV().putString("KEY_OF_VERSION_UPDATE_FREQUENCY", result.versionNumber).commit()
                    // 更新版本用于红点显示
                    SharedLongHolder.versionChecked.postEvent()
                    // 显示更新弹窗
                    mainVM.showUpdateDialog(this.context, result)
                } else {
                    MMKV.defaultMMKV().remove("KEY_OF_VERSION_UPDATE_FREQUENCY").commit()
                    MMKV.defaultMMKV().remove("KEY_OF_VERSION_UPDATE_URL").commit()
                    // 更新版本用于红点显示
                    SharedLongHolder.versionChecked.postEvent()
                }
            }
            if (it is LoadState.LoadError) {
                dismissProgressDialog()
            }
        }
    }

    override fun initData() {
        super.initData()
        // 进行数据刷新
        // 更新个人信息
        UserSession.userInfoLiveData.refresh()
        // Posting this event runs the versionChecked observer, so the red point reflects any
        // version cached earlier without a network request.
        SharedLongHolder.versionChecked.postEvent()
    }

    /**
     * 更新版本号信息
     * @param showRedPoint Boolean
     */
    private fun updateVersionInfo(showRedPoint: Boolean) {
        // Row 0 is replaced with a new config, with the version name read again.
        // notifyDataSetChanged then redraws the header and every row.
        configData[0] = SuperTextConfig(0, "版本信息", AppHelper.context?.packageManager?.getPackageInfo(AppHelper.context?.packageName, 0)?.versionName?.let { StringUtils.valueOrFallback(it) }, showRedPoint)
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
    }
}
