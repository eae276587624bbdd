/*
 * Base activity for the app's screens: it rescales display density so every screen is 375 dp wide,
 * wraps each subclass layout in a shared frame (toolbar, content container, error/empty view), and
 * then calls initView, initObserver and initData in that order. The shared toolbar is driven by
 * the toolbarConfig object, which refreshToolbar reads in full each time it runs. initObserver
 * wires app-wide flows: the version-update check, push-message routing to detail screens, and the
 * organisation switch that reruns that routing once it succeeds. Helper methods cover launching
 * screens with a parameter Bundle, showing or hiding the progress dialog from any thread, and
 * LiveData observation bound to this activity, including a filter that drops events stamped before
 * the activity was created.
 */
package com.brasaza.gaia.core.arch

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brasaza.gaia.R
import com.brasaza.gaia.accident_follow.activity.AccidentFollowListActivity
import com.brasaza.gaia.account.LoginActivity
import com.brasaza.gaia.account.WelcomeActivity
import com.brasaza.gaia.account.viewmodel.SelectShopVM
import com.brasaza.gaia.appointment.activity.AppointmentDetailActivity
import com.brasaza.gaia.appointment.activity.AppointmentListActivity
import com.brasaza.gaia.arrivenotice.activity.ArriveNoticeListActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.msg.MsgModel
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.ProgressBarDialog
import com.brasaza.gaia.core.widget.RedTipsTextView
import com.brasaza.gaia.core.widget.ShapeTextView
import com.brasaza.gaia.discount_subsidy.activity.DiscountSubsidyDetailActivity
import com.brasaza.gaia.fix_subsidy.activity.FixSubsidyDetailActivity
import com.brasaza.gaia.main.model.VersionUpdate
import com.brasaza.gaia.main.viewmodel.MainVM
import com.brasaza.gaia.maintain.AppointmentMaintainActivity
import com.brasaza.gaia.repair_subsidy.activity.RepairSubsidyDetailActivity
import com.brasaza.gaia.rescue.RescueDetailActivity
import com.brasaza.gaia.rescue.RescueListActivity
import com.brasaza.gaia.rescue.RescueRejectListActivity
import com.brasaza.gaia.scratch_subsidy.activity.ScratchSubsidyDetailActivity
import com.brasaza.gaia.step_subsidy.activity.StepSubsidyDetailActivity
import com.brasaza.gaia.window_subsidy.activity.WindowSubsidyDetailActivity
import com.tencent.mmkv.MMKV

import org.koin.androidx.viewmodel.ext.android.viewModel

import unnamed.ActivityStackManager
import unnamed.ClipboardUtils
import unnamed.ErrorHandler
import unnamed.EventCacheHolder
import unnamed.MsgEventHolder
import unnamed.SharedLongHolder
import unnamed.UserSession
import unnamed.observeOnce
import unnamed.observeOnceTrue
import unnamed.postEvent

abstract class BaseActivity : AppCompatActivity() {

    private val TAG = BaseActivity::class.simpleName

    /**
     * Set in onCreate; observeEvent compares event timestamps against it.
     */
    private var createTime = 0L

    private val lock = Any()

    /**
     * Read in onCreate after the subclass layout step is chosen; true adds layout flags so content
     * draws behind the status and navigation bars.
     */
    open val isFullScreen = false

    /**
     * Read in onCreate before super.onCreate; true makes the status bar transparent through
     * immersiveTitleBar.
     */
    open val isImmersion = false

    /**
     * When false, dispatchTouchEvent drops every touch, so the whole screen ignores input until it
     * is set back to true.
     */
    var dispatchTouchEventEnable = true

    companion object {
        /**
         * Extra key under which launch and launchForResult store the caller's Bundle, and under
         * which the bundle getter and the message routing below read or write it.
         */
        const val KEY_OF_PARA_BUNDLE = "KEY_OF_PARA_BUNDLE"
        const val INTENT_KEY_OF_IS_APPOINT = "INTENT_KEY_OF_IS_APPOINT"
    }

    //基础VM
    val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Koin viewModel delegates, resolved lazily on first access and scoped to this activity; both
     * are touched first in initObserver.
     */
    val baseMainVM: MainVM by viewModel()
    val selectShopVMBase: SelectShopVM by viewModel()
    /**
     * Created on first use, so a screen that never shows progress never builds the dialog.
     */
    val progressDialog: ProgressBarDialog by lazy { ProgressBarDialog(this) }

    /**
     * When the Intent has no parameter Bundle, each access returns a new empty Bundle, so values
     * put into it are not kept between accesses.
     */
    val bundle: Bundle
        get() = intent.getBundleExtra(KEY_OF_PARA_BUNDLE) ?: Bundle()

    /**
     * 屏幕适配相关
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Portrait is requested before any layout work, so the width used for the density below is
        // the portrait width.
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        createTime = System.currentTimeMillis()
        // Sets density so the screen is 375 dp wide: a 1080 px screen gives 1080*160/375 = 460
        // (integer division), density 460/160 = 2.875, and 1080/2.875 ≈ 375.6 dp. This runs before
        // setContentView so the inflated views use the new metrics.
        val screenWidth = resources.displayMetrics.widthPixels * 160 / 375
        val sm = Resources.getSystem().displayMetrics
        val dm = resources.displayMetrics
        dm.densityDpi = screenWidth
        dm.density = screenWidth / 160f
        // Keeps the system ratio of font scale to density: with system density 3.0 and
        // scaledDensity 3.3 the new scaledDensity is 2.875*3.3/3.0 = 3.1625.
        dm.scaledDensity = dm.density * sm.scaledDensity / sm.density
        if (isImmersion) {
            immersiveTitleBar()
        }
        super.onCreate(savedInstanceState)
        // The base layout supplies view_toolbar, fl_container and view_error_or_empty; the
        // subclass layout is inflated into fl_container below.
        setContentView(R.layout.activity_base_full_custom)
        if (isFullScreen) window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // needToolbar is an open val, so a subclass override is already in effect here; when false
        // the toolbar stays gone and refreshToolbar never runs from onCreate.
        findViewById<View>(R.id.view_toolbar).visibility = if (needToolbar) View.VISIBLE else View.GONE
        if (needToolbar) refreshToolbar()
        //加载子类布局
        if (layoutId != -1) layoutInflater.inflate(layoutId, findViewById<FrameLayout>(R.id.fl_container))
        // Subclasses overriding initView or initObserver need to call super to keep the normal
        // content state, the refresh button, and the version and message observers.
        initView()
        initObserver()
        initData()
    }

    /**
     * 子类获取数据
     */
    open fun initData() {
    }

    /**
     * 初始化View
     */
    open fun initView() {
        // Starts with the content visible and the error/empty view hidden.
        showNormal()
        //错误页刷新按钮,1秒内只响应一次点击
        var lastClickTime = 0L
        // lastClickTime is captured by this listener only, so a second tap within 1000 ms of the
        // last accepted one is ignored; for example, taps at 0, 400 and 1200 ms run errorRefresh
        // twice.
        findViewById<View>(R.id.view_error_or_empty).findViewById<LinearLayout>(R.id.view_error).findViewById<ShapeTextView>(R.id.btn_refresh).setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                errorRefresh()
            }
        }

    }

    //点击页面刷新
    open fun errorRefresh() {
    }

    //重写dispatchTouchEvent方法，是否消费事件
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Returning false without calling super means no view receives the event.
        return if(dispatchTouchEventEnable) super.dispatchTouchEvent(ev) else false
    }

    //只有基类默认开启，或者需要加载base布局的才加载
    open val needToolbar = true

    //跳转启动
    inline fun <reified T : BaseActivity> launch(
        needFinish: Boolean = false, bundle: Bundle? = null, flags: IntArray? = null
    ) {
        // T is reified, so the target class is known at the call site without a Class argument.
        val intent = Intent(this, T::class.java)
        bundle?.let {
            intent.putExtra(KEY_OF_PARA_BUNDLE, it)
        }
        // Each flag is OR-ed into the Intent's existing flags.
        flags?.forEach {
            intent.addFlags(it)
        }
        startActivity(intent)
        // finish runs after startActivity, so the new screen is already requested when this one
        // closes.
        if (needFinish) finish()
    }

    //跳转启动
    inline fun <reified T : BaseActivity> launchForResult(requestCode: Int, bundle: Bundle? = null) {
        val intent = Intent(this, T::class.java)
        bundle?.let {
            intent.putExtra(KEY_OF_PARA_BUNDLE, it)
        }
        // Only the Bundle is passed; unlike launch there are no flags and no finish option.
        startActivityForResult(intent, requestCode)
    }

    /**
     * Stops pull-to-refresh on swipe_refresh_layout; getSwipeLayout returns the same view for
     * other changes.
     */
    fun disableRefreshLayout() {
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = false
    }

    fun getSwipeLayout(): SwipeRefreshLayout {
        return findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    }

    /**
     * 是否需要谈及页
     */
    fun showEmpty() {
        // The container is made INVISIBLE, not GONE, so it keeps its space while the empty view
        // covers the screen.
        findViewById<FrameLayout>(R.id.fl_container).visibility = View.INVISIBLE
        findViewById<View>(R.id.view_error_or_empty).visibility = View.VISIBLE
        findViewById<View>(R.id.view_error_or_empty).findViewById<LinearLayout>(R.id.view_empty).visibility =
            View.VISIBLE
        findViewById<View>(R.id.view_error_or_empty).findViewById<LinearLayout>(R.id.view_error).visibility =
            View.INVISIBLE
    }

    /**
     * 是否需要谈及页
     */
    fun showError(code: Int? = null) {
        // Only code 1003 shows the error view with its refresh button; null or any other code
        // leaves it invisible, so the overlay shows with neither empty nor error content.
        findViewById<View>(R.id.view_error_or_empty).findViewById<LinearLayout>(R.id.view_error).visibility =
            when (code) {
                1003 -> View.VISIBLE
                else -> View.INVISIBLE
            }
        findViewById<FrameLayout>(R.id.fl_container).visibility = View.INVISIBLE
        findViewById<View>(R.id.view_error_or_empty).visibility = View.VISIBLE
        findViewById<View>(R.id.view_error_or_empty).findViewById<LinearLayout>(R.id.view_empty).visibility =
            View.INVISIBLE

    }

    /**
     * Shows the content and hides the overlay, without changing the inner empty and error views.
     */
    fun showNormal() {
        findViewById<FrameLayout>(R.id.fl_container).visibility = View.VISIBLE
        findViewById<View>(R.id.view_error_or_empty).visibility = View.INVISIBLE
    }

    //页面布局ID
    open val layoutId = -1

    //设置是否显示头部
    fun isNeedNavBar(isNeed: Boolean) {
        // Only sets visibility; the next refreshToolbar sets it again from
        // toolbarConfig.toolbarVisible.
        findViewById<View>(R.id.view_toolbar).visibility = if (isNeed) View.VISIBLE else View.GONE
    }

    /**
     * 初始化网络加载事件
     */
    open fun initObserver() {
        // Reacts only to Loaded; Loading and error states of the version check are ignored here.
        this.observe(baseMainVM.versionUpdateState) { state ->
            if (state is LoadState.Loaded) {
                val obj = state.data<Any>() as VersionUpdate
                // Three outcomes: no update clears the stored version keys and posts
                // versionChecked; a forced update stores the version, posts and shows the dialog;
                // an optional update shows the dialog only if no version is stored or the stored
                // one differs, and stores it in the block given to the dialog.
                if (obj.update) {
                    if (obj.action || obj.frequency == "ALWAYS") {
                        //强制更新
                        MMKV.defaultMMKV().putString("KEY_OF_VERSION_UPDATE_FREQUENCY", obj.versionNumber).commit()
                        // In the forced case the version is stored and versionChecked is posted
                        // before the dialog appears, not in a dialog callback.
                        SharedLongHolder.versionChecked.postEvent()
                        baseMainVM.showUpdateDialog(this, obj)
                    } else {
                        //非强制更新
                        val lastShownVersion = MMKV.defaultMMKV().getString("KEY_OF_VERSION_UPDATE_FREQUENCY", "")
                        // An optional update with stored version "A" and server version "A" skips
                        // the dialog and posts nothing; server version "B" shows it.
                        if (lastShownVersion.isNullOrBlank()) {
                            baseMainVM.showUpdateDialog(this, obj) {
                                MMKV.defaultMMKV().putString("KEY_OF_VERSION_UPDATE_FREQUENCY", obj.versionNumber).commit()
                                SharedLongHolder.versionChecked.postEvent()
                            }
                        } else {
                            if (lastShownVersion != obj.versionNumber) {
                                baseMainVM.showUpdateDialog(this, obj) {
                                    MMKV.defaultMMKV().putString("KEY_OF_VERSION_UPDATE_FREQUENCY", obj.versionNumber).commit()
                                    SharedLongHolder.versionChecked.postEvent()
                                }
                            }
                        }
                    }
                } else {
                    //不需要更新
                    MMKV.defaultMMKV().remove("KEY_OF_VERSION_UPDATE_FREQUENCY").commit()
                    MMKV.defaultMMKV().remove("KEY_OF_VERSION_UPDATE_URL").commit()
                    SharedLongHolder.versionChecked.postEvent()
                }
            }
        }
        // When this fires, the version check is requested, and the clipboard check is posted on
        // the decor view to run 1000 ms later.
        ActivityStackManager.instance.stateLiveData.observeOnceTrue(this) {
            baseMainVM.loadVersionUpdate()
            window.decorView.postDelayed({
                ClipboardUtils.checkClipboard(this)
            }, 1000)
        }

        // The welcome and login screens do not take part in message routing.
        if(this !is WelcomeActivity && this !is LoginActivity) {
            MsgEventHolder.msgEvent.observeOnce(this) {
                // Continues only when the message has no user id or the id matches the signed-in
                // user; otherwise the message is dropped.
                if (!(it?.userId.isNullOrBlank() || it?.userId == UserSession.userId)) return@observeOnce
                //如果是别的组织,切换到别的组织
                if (!it?.storeId.isNullOrBlank() && it?.storeId != UserSession.userInfo?.lastLoginOrgId)
                    // A non-blank store id different from the last login organisation asks the
                    // user to switch; on confirm submitOrg runs and routing happens later in the
                    // submitState observer, not in this branch.
                    KAlertDialog.show(this) {
                        message = "你将切换至【${it?.storeName}】,确定离开当前组织吗?"
                        positiveText = "确定"
                        negativeText = "取消"
                        cancelable = false
                    }.onPositiveButtonClick { dialog ->
                        selectShopVMBase.submitOrg(it?.storeId, true)
                        dialog.dismiss()
                    }.onNegativeButtonClick {
                        it.dismiss()
                    }
                else
                    when (it?.type) {
                        //快保
                        "MAINTENANCE" -> {
                            // Here MAINTENANCE opens the appointment list; after an organisation
                            // switch the same type opens AppointmentMaintainActivity instead.
                            startActivity(Intent(this, AppointmentListActivity::class.java))
                        }
                        //海狸
                        "SUBSIDY" -> {
                            // Each detail route below needs a non-blank sourceId; a null or blank
                            // id starts nothing. The id goes into the parameter Bundle under the
                            // key the target screen reads.
                            it?.sourceId?.let { id ->
                                if (id.isBlank()) return@let
                                startActivity(Intent(this, StepSubsidyDetailActivity::class.java).apply {
                                    putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                        itBundle.putString("INTENT_KEY_OF_STEP_ID", id)
                                    })
                                })
                            }
                        }
                        //速修新
                        "SXX" -> {
                            it?.sourceId?.let { id ->
                                if (id.isBlank()) return@let
                                startActivity(Intent(this, FixSubsidyDetailActivity::class.java).apply {
                                    putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                        itBundle.putString("INTENT_KEY_OF_FIX_ID", id)
                                    })
                                })
                            }
                        }
                        //更窗
                        "CCWY" -> {
                            it?.sourceId?.let { id ->
                                if (id.isBlank()) return@let
                                startActivity(Intent(this, WindowSubsidyDetailActivity::class.java).apply {
                                    putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                        itBundle.putString("INTENT_KEY_OF_WINDOW_ID", id)
                                    })
                                })
                            }
                        }
                        //更磕
                        "GCWY" -> {
                            it?.sourceId?.let { id ->
                                if (id.isBlank()) return@let
                                startActivity(Intent(this, ScratchSubsidyDetailActivity::class.java).apply {
                                    putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                        itBundle.putString("INTENT_KEY_OF_SCRATCH_ID", id)
                                    })
                                })
                            }
                        }
                        //折价钱包
                        "ZJWY" -> {
                            it?.sourceId?.let { id ->
                                if (id.isBlank()) return@let
                                startActivity(Intent(this, DiscountSubsidyDetailActivity::class.java).apply {
                                    putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                        itBundle.putString("INTENT_KEY_OF_DISCOUNT_ID", id)
                                    })
                                })
                            }
                        }
                        //维修补助
                        "SUBSIDY_REPAIR" -> {
                            it?.sourceId?.let { id ->
                                if (id.isBlank()) return@let
                                startActivity(Intent(this, RepairSubsidyDetailActivity::class.java).apply {
                                    putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                        itBundle.putString("INTENT_KEY_OF_REPAIR_ID", id)
                                    })
                                })
                            }
                        }
                        //碰撞时快报
                        "COLLISION" -> {
                            // A non-blank sourceId picks the screen from toDetail: true opens the
                            // detail with the id, false opens the reject list, null opens the
                            // rescue list; a missing or blank id also opens the rescue list.
                            it?.sourceId?.takeIf { id -> id.isNotBlank() }?.let { id ->
                                if (it?.toDetail == true)
                                    startActivity(Intent(this, RescueDetailActivity::class.java).apply {
                                        putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                            itBundle.putString("BUNDLE_KEY_OF_COLLISION_ID", id)
                                        })
                                    })
                                else if (it?.toDetail == false)
                                    startActivity(Intent(this, RescueRejectListActivity::class.java))
                                else
                                    startActivity(Intent(this, RescueListActivity::class.java))
                            }
                                ?: startActivity(Intent(this, RescueListActivity::class.java))

                        }
                        //预约快保
                        "BOOKING" -> {
                            it?.sourceId?.let { id ->
                                if (id.isBlank()) return@let
                                // The booking id is stored as an Int under KEY_OF_INTENT_ID,
                                // unlike the string ids of the other routes.
                                startActivity(Intent(this, AppointmentDetailActivity::class.java).apply {
                                    putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                        itBundle.putInt("KEY_OF_INTENT_ID", id.toInt())
                                    })
                                })
                            }
                        }
                        //到店提醒
                        "ARRIVE_REMIND" -> {
                            startActivity(Intent(this, ArriveNoticeListActivity::class.java))
                        }
                        //事故跟进
                        "ACCIDENT_REMIND" -> {
                            startActivity(Intent(this, AccidentFollowListActivity::class.java))
                        }
                        else -> {
                        }
                    }
            }
        }

        //监听1级网络请求
        this.observe(selectShopVMBase.submitState) { state ->
            if (state is LoadState.Loaded) {
                // Loaded follows a successful organisation switch: the progress dialog closes,
                // both cache events are posted, and the pending message is routed using the
                // current value of msgEvent.
                dismissProgress()
                //发送通知
                EventCacheHolder.event.postEvent()
                EventCacheHolder.refreshEvent.postEvent()
                // The message is read from msgEvent's current value, cast to Notices of MsgModel,
                // so its fields come through data; a null value matches no branch.
                when ((MsgEventHolder.msgEvent.value as Notices<MsgModel>?)?.data?.type) {
                    "MAINTENANCE" -> {
                        startActivity(Intent(this, AppointmentMaintainActivity::class.java))
                    }
                    //海狸
                    "SUBSIDY" -> {
                        (MsgEventHolder.msgEvent.value as Notices<MsgModel>?)?.data?.sourceId?.let { id ->
                            if (id.isBlank()) return@let
                            startActivity(Intent(this, StepSubsidyDetailActivity::class.java).apply {
                                putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                    itBundle.putString("INTENT_KEY_OF_STEP_ID", id)
                                })
                            })
                        }
                    }
                    //速修新
                    "SXX" -> {
                        (MsgEventHolder.msgEvent.value as Notices<MsgModel>?)?.data?.sourceId?.let { id ->
                            if (id.isBlank()) return@let
                            startActivity(Intent(this, FixSubsidyDetailActivity::class.java).apply {
                                putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                    itBundle.putString("INTENT_KEY_OF_FIX_ID", id)
                                })
                            })
                        }
                    }
                    //更窗
                    "CCWY" -> {
                        (MsgEventHolder.msgEvent.value as Notices<MsgModel>?)?.data?.sourceId?.let { id ->
                            if (id.isBlank()) return@let
                            startActivity(Intent(this, WindowSubsidyDetailActivity::class.java).apply {
                                putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                    itBundle.putString("INTENT_KEY_OF_WINDOW_ID", id)
                                })
                            })
                        }
                    }
                    //更磕
                    "GCWY" -> {
                        (MsgEventHolder.msgEvent.value as Notices<MsgModel>?)?.data?.sourceId?.let { id ->
                            if (id.isBlank()) return@let
                            startActivity(Intent(this, ScratchSubsidyDetailActivity::class.java).apply {
                                putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                    itBundle.putString("INTENT_KEY_OF_SCRATCH_ID", id)
                                })
                            })
                        }
                    }
                    //折价钱包
                    "ZJWY" -> {
                        (MsgEventHolder.msgEvent.value as Notices<MsgModel>?)?.data?.sourceId?.let { id ->
                            if (id.isBlank()) return@let
                            startActivity(Intent(this, DiscountSubsidyDetailActivity::class.java).apply {
                                putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                    itBundle.putString("INTENT_KEY_OF_DISCOUNT_ID", id)
                                })
                            })
                        }
                    }
                    //维修补助
                    "SUBSIDY_REPAIR" -> {
                        (MsgEventHolder.msgEvent.value as Notices<MsgModel>?)?.data?.sourceId?.let { id ->
                            if (id.isBlank()) return@let
                            startActivity(Intent(this, RepairSubsidyDetailActivity::class.java).apply {
                                putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                    itBundle.putString("INTENT_KEY_OF_REPAIR_ID", id)
                                })
                            })
                        }
                    }
                    //碰撞时快报
                    "COLLISION" -> {
                        // After a switch, COLLISION always opens the rescue list, without the
                        // sourceId and toDetail choice made in direct routing.
                        startActivity(Intent(this, RescueListActivity::class.java))
                    }
                    //预约快保
                    "BOOKING" -> {
                        (MsgEventHolder.msgEvent.value as Notices<MsgModel>?)?.data?.sourceId?.let { id ->
                            if (id.isBlank()) return@let
                            startActivity(Intent(this, AppointmentDetailActivity::class.java).apply {
                                putExtra(KEY_OF_PARA_BUNDLE, Bundle().also { itBundle ->
                                    itBundle.putInt("KEY_OF_INTENT_ID", id.toInt())
                                })
                            })
                        }
                    }
                    "ARRIVE_REMIND" -> {
                        startActivity(Intent(this, ArriveNoticeListActivity::class.java))
                    }
                    //事故跟进
                    "ACCIDENT_REMIND" -> {
                        startActivity(Intent(this, AccidentFollowListActivity::class.java))
                    }
                    else -> {
                    }
                }
            }
            // The three state checks are separate ifs, so each emitted state goes through all of
            // them.
            if (state is LoadState.Loading) {
                showProgress()
            }
            // Errors close the dialog before ErrorHandler handles the exception.
            if (state is LoadState.LoadError) {
                dismissProgress()
                ErrorHandler.handleError(state.exception)
            }
        }
    }

    //显示进度弹框
    fun showProgress() {
        // ProgressBarDialog is a view component, so calls from another thread are posted to the
        // main looper; on the main thread it is shown at once.
        if (Looper.myLooper() != Looper.getMainLooper()) mainHandler.post {
            progressDialog.show()
        } else {
            progressDialog.show()
        }
    }

    //隐藏进度弹框
    fun dismissProgress() {
        if (Looper.myLooper() != Looper.getMainLooper()) mainHandler.post {
            progressDialog.dismiss()
        } else {
            progressDialog.dismiss()
        }
    }

    //页面沉浸式
    private fun immersiveTitleBar() {
        // Called from onCreate before super.onCreate when isImmersion is true.
        val window = window
        val decorView = window.decorView
        //两个 flag 要结合使用，表示让应用的主体内容占用系统状态栏的空间
        val option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Drawing system bar backgrounds with a transparent colour lets the content show through
        // the status bar.
        decorView.systemUiVisibility = option
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * 绑定基础类
     */
    @Keep
    data class Notices<T>(var data: T? = null, var isOnce: Boolean)

    /**
     * Observes with this activity as lifecycle owner; returns null when data is null, so no
     * observer is added.
     */
    fun <T> observe(data: LiveData<T>?, block: (t: T) -> Unit): Unit? {
        return data?.observe(this, Observer {
            block.invoke(it)
        })
    }

    /** The same as [observe], written on the LiveData: `state.observe { }`. */
    @JvmName("observeOn")
    fun <T> LiveData<T>?.observe(block: (t: T) -> Unit): Unit? = this@BaseActivity.observe(this, block)

    /**
     * Events carry a timestamp; only values at or after createTime are delivered, so a value
     * stored before this activity was created is skipped when LiveData replays it. With createTime
     * 1000, 900 is dropped and 1200 reaches the block.
     */
    fun LiveData<Long>?.observeEvent(block: (it: Long) -> Unit) {
        this?.observe(this@BaseActivity, Observer<Long> {
            if ((it ?: 0L) >= createTime)
                block(it)
        })
    }

    /** The same as [observeEvent] on the LiveData, written with the LiveData as argument. */
    @JvmName("observeEventOf")
    fun observeEvent(data: LiveData<Long>?, block: (it: Long) -> Unit) = data.observeEvent(block)

    /**
     * 导航栏
     */
    inner class ToolbarConfig(
        var toolbarVisible: Boolean = true,
        var backVisible: Boolean = true,
        var title: String? = null,
        var rightTitle: String? = null,
        var rightTitleColor: Int? = null,
        var rightIconRes: Int? = null,
        var rightCountText: String? = null,
        var rightClickAction: (() -> Unit)? = null,
        var redTips: String? = null,
        var searchEnabled: Boolean = false,
        var searchHint: String? = null,
        var searchMaxLength: Int? = null,
        var searchView: View? = null,
        var customTitleView: View? = null,
        var searchMarginStart: Int? = null,
        var searchMarginEnd: Int? = null,
        var searchFocusable: Boolean? = true,
        var searchClickAction: (() -> Unit)? = null,
        var searchTextChangedAction: ((String) -> Unit)? = null
    ) {
        // Changes to the fields show only after refresh; screens with needToolbar false never
        // apply them.
        fun refresh() {
            if (needToolbar) {
                refreshToolbar()
            }
        }

        // Puts fields back to defaults without redrawing; call refresh afterwards to apply them.
        fun reset() {
            toolbarVisible = true
            backVisible = true
            title = null
            rightTitle = null
            rightTitleColor = null
            rightIconRes = null
            rightClickAction = null
            redTips = null
            searchEnabled = false
            searchHint = null
            searchView = null
            customTitleView = null
            searchMarginStart = null
            searchMarginEnd = null
            searchFocusable = true
            searchClickAction = null
            searchTextChangedAction = null
        }
    }

    /**
     * Because super is not called, outState stays empty and the framework's view and fragment
     * state are not saved.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        //禁用fragment 销毁重建
    }

    /**
     * Built with its defaults when the activity is constructed; onCreate draws the toolbar from
     * it, and subclasses change fields and then call refresh.
     */
    val toolbarConfig = ToolbarConfig()

    /** The search field's watcher from the last refresh, replaced by the next one. */
    private var searchWatcher: TextWatcher? = null

    /**
     * Redraws every toolbar view from toolbarConfig on each call and sets new click listeners,
     * each with a fresh 1000 ms debounce counter.
     */
    private fun refreshToolbar() {
        // A hidden toolbar returns early, so title, buttons and search keep whatever state they
        // had.
        if (!toolbarConfig.toolbarVisible) {
            findViewById<View>(R.id.view_toolbar).visibility = View.GONE
            return
        }
        findViewById<View>(R.id.view_toolbar).visibility = View.VISIBLE
        val window = window
        // A visible toolbar clears translucent status and makes the status bar white, which
        // overrides the transparent bar set by immersiveTitleBar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.WHITE
        // 返回按钮
        findViewById<AppCompatImageView>(R.id.img_back).visibility =
            if (toolbarConfig.backVisible) View.VISIBLE else View.GONE
        var backClickTime = 0L
        // Back presses through the icon are limited to one per 1000 ms, counted from the last
        // accepted press.
        findViewById<AppCompatImageView>(R.id.img_back).setOnClickListener {
            if (System.currentTimeMillis() - backClickTime > 1000L) {
                backClickTime = System.currentTimeMillis()
                onBackPressed()
            }
        }
        if (toolbarConfig.customTitleView != null) {
            findViewById<LinearLayout>(R.id.tv_custom_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_title).visibility = View.GONE
            // The old children are removed first; re-adding the same customTitleView on the next
            // refresh would otherwise fail because it already has a parent.
            findViewById<LinearLayout>(R.id.tv_custom_title).removeAllViews()
            findViewById<LinearLayout>(R.id.tv_custom_title).addView(toolbarConfig.customTitleView)
        } else {
            findViewById<LinearLayout>(R.id.tv_custom_title).visibility = View.GONE
            findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_title).text = toolbarConfig.title
        }
        findViewById<TextView>(R.id.tv_right_title).text = toolbarConfig.rightTitle
        toolbarConfig.rightTitleColor?.let {
            // rightTitleColor is a colour resource id resolved through ContextCompat; when null
            // the text uses R.color.font_g4.
            findViewById<TextView>(R.id.tv_right_title).setTextColor(
                ContextCompat.getColor(
                    this, it
                )
            )
        } ?: findViewById<TextView>(R.id.tv_right_title).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.font_g4
            )
        )
        val rightIconRes = toolbarConfig.rightIconRes
        // The icon shows only when a resource id is set.
        findViewById<ImageView>(R.id.img_right_icon).visibility = if (rightIconRes != null) View.VISIBLE else View.GONE
        rightIconRes?.let { icon ->
            findViewById<ImageView>(R.id.img_right_icon).setImageResource(icon)
        }

        // A null or blank count text leaves the count view's visibility and the right title margin
        // as they were from the layout or an earlier refresh.
        toolbarConfig.rightCountText?.let { text ->
            if (!text.isBlank()) {
                findViewById<TextView>(R.id.img_right_count_text).visibility = View.VISIBLE
                findViewById<TextView>(R.id.img_right_count_text).text = toolbarConfig.rightCountText
                var countClickTime = 0L
                findViewById<TextView>(R.id.img_right_count_text).setOnClickListener {
                    if (System.currentTimeMillis() - countClickTime > 1000L) {
                        countClickTime = System.currentTimeMillis()
                        toolbarConfig.rightClickAction?.let {
                            it()
                        }
                    }
                }
                val view = findViewById<TextView>(R.id.tv_right_title)
                // The end margin is changed only when the right title sits directly in a
                // ConstraintLayout, since the cast needs ConstraintLayout.LayoutParams.
                if (view.parent is ConstraintLayout) {
                    // Get the current layout params
                    val lp = findViewById<TextView>(R.id.tv_right_title).layoutParams as ConstraintLayout.LayoutParams

                    // Set end margin to 8dp, other parameters unchanged
                    val endMargin = 8f
                    // 8 dp is converted with the density set in onCreate: at density 2.875 it
                    // becomes 23 px.
                    val endMarginPx = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, endMargin, resources.displayMetrics
                    ).toInt()
                    lp.marginEnd = endMarginPx

                    // Apply the updated layout params back to the view
                    view.layoutParams = lp
                }
            }
        }

        var rightTitleClickTime = 0L
        // The right title, the right icon and the count text all run the same rightClickAction,
        // each with its own 1000 ms window.
        findViewById<TextView>(R.id.tv_right_title).setOnClickListener {
            if (System.currentTimeMillis() - rightTitleClickTime > 1000L) {
                rightTitleClickTime = System.currentTimeMillis()
                toolbarConfig.rightClickAction?.let {
                    it()
                }
            }
        }
        var rightIconClickTime = 0L
        findViewById<ImageView>(R.id.img_right_icon).setOnClickListener {
            if (System.currentTimeMillis() - rightIconClickTime > 1000L) {
                rightIconClickTime = System.currentTimeMillis()
                toolbarConfig.rightClickAction?.let {
                    it()
                }
            }
        }

        // Null or blank redTips hide the red badge; other text shows in it.
        toolbarConfig.redTips?.let { tips ->
            if (tips.isBlank()) findViewById<RedTipsTextView>(R.id.tv_red_tips).visibility = View.GONE
            else {
                findViewById<RedTipsTextView>(R.id.tv_red_tips).visibility = View.VISIBLE
                findViewById<RedTipsTextView>(R.id.tv_red_tips).text = toolbarConfig.redTips
            }
        } ?: let { findViewById<RedTipsTextView>(R.id.tv_red_tips).visibility = View.GONE }

        // Search is hidden first, so it appears only when searchEnabled is true on this refresh.
        findViewById<View>(R.id.toolbar_view_search).visibility = View.GONE
        if (toolbarConfig.searchEnabled) {
            findViewById<View>(R.id.toolbar_view_search).visibility = View.VISIBLE
            // searchView is set to the toolbar's own search view on every enabled refresh,
            // replacing any view assigned before.
            toolbarConfig.searchView = findViewById(R.id.toolbar_view_search)
            toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)?.hint =
                toolbarConfig.searchHint
            toolbarConfig.searchMaxLength?.let {
                // The filters array is replaced with only this length filter.
                toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)?.filters = arrayOf(
                    InputFilter.LengthFilter(it)
                )
            }
            // Margins are raw pixel values applied only when at least one is set; a null side
            // keeps its current margin.
            if (toolbarConfig.searchMarginStart != null || toolbarConfig.searchMarginEnd != null) {
                (toolbarConfig.searchView?.layoutParams as? ConstraintLayout.LayoutParams)?.also {
                    toolbarConfig.searchMarginStart?.let { start ->
                        it.marginStart = start
                    }
                    toolbarConfig.searchMarginEnd?.let { end ->
                        it.marginEnd = end
                    }
                }.also {
                    toolbarConfig.searchView?.layoutParams = it
                }
            }
            var clearClickTime = 0L
            // Clearing sets the text to null, which reaches afterTextChanged and hides the clear
            // icon again.
            toolbarConfig.searchView?.findViewById<ImageView>(R.id.img_clear)?.setOnClickListener {
                if (System.currentTimeMillis() - clearClickTime > 1000L) {
                    clearClickTime = System.currentTimeMillis()
                    toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)?.setText(null)
                }
            }
            // The watcher from the previous refresh is removed before the new one is added, so
            // repeated refreshes never leave more than one watcher attached.
            toolbarConfig.searchView?.findViewById<EditText>(R.id.toolbar_edt_search)?.let { view ->
                view.removeTextChangedListener(searchWatcher)
                searchWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    // Sends the text to searchTextChangedAction, with "" for null, and shows the
                    // clear icon only while there is text.
                    override fun afterTextChanged(s: Editable?) {
                        toolbarConfig.searchTextChangedAction?.invoke(s?.toString() ?: "")
                        toolbarConfig.searchView?.findViewById<ImageView>(R.id.img_clear)?.let { clear ->
                            clear.isVisible = !s.isNullOrEmpty()
                        }
                    }
                }.also(view::addTextChangedListener)
                // A null searchFocusable counts as true; false keeps the keyboard away so the
                // field can act as a button through searchClickAction.
                view.isFocusable = toolbarConfig.searchFocusable ?: true
                // The click listener is set only when an action exists; its taps are debounced to
                // one per 1000 ms.
                if (toolbarConfig.searchClickAction != null) {
                    var searchClickTime = 0L
                    view.setOnClickListener {
                        if (System.currentTimeMillis() - searchClickTime > 1000L) {
                            searchClickTime = System.currentTimeMillis()
                            toolbarConfig.searchClickAction?.invoke()
                        }
                    }
                }
            }
        }
    }

    /**
     * Every call applies a default Configuration (font scale 1) at the current density to the
     * resources, so the system font-size setting does not change text here and the density set in
     * onCreate stays. If anything in that step throws, the plain resources are returned unchanged.
     */
    override fun getResources(): Resources {
        return try {
            val res = super.getResources()
            val config = Configuration()
            config.setToDefaults()
            config.densityDpi = res.displayMetrics.densityDpi
            res?.updateConfiguration(config, res.displayMetrics)
            res
        } catch (_: Throwable) {
            super.getResources()
        }
    }
}
