/*
 * Lets the user change an appointment's time range and, when the appointment is pending, accept it
 * in the same step. Intent extras supply the id, the state and the first start and end times.
 * Tapping the time row opens AppointTimeActivity for a result, and onActivityResult stores the
 * picked range in startTime and endTime and redraws the row. The commit button sends those fields
 * to AppointOperateVM, through changeAppointState when pending or changeAppointTime otherwise.
 * Both result streams go to handleLoadState, which shows progress, then on success posts refresh
 * events and closes the page, or on error shows a toast.
 */
package com.brasaza.gaia.appointment.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.AppointState
import com.brasaza.gaia.appointment.model.AppointTime
import com.brasaza.gaia.appointment.viewmodel.AppointOperateVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.core.widget.GaiaButton
import org.koin.androidx.viewmodel.ext.android.getViewModel
import unnamed.LongLiveDataHolder
import unnamed.ToastHelper
import unnamed.DateUtils.convertDateFormat
import unnamed.DateUtils.buildDateRange
import unnamed.postEvent

/**
 * 改变预约时间/更改预约状态
 *
 *
 * 如果当前预约状态为［未处理/PENDING］时，该页面显示的样式为【变更并受理】按钮
 * 点击按钮的行为是【更改预约时间】后并变更预约【状态】
 *
 * 如果当前预约状态为其它时，该页面显示的样式为【确认变更】按钮
 * 点击按钮的行为是【更改预约时间】
 */
class ChangeAppointTimeActivity : BaseActivity() {

    companion object {
        private const val KEY_OF_INTENT_APPOINT_ID = "KEY_OF_INTENT_APPOINT_ID"
        private const val KEY_OF_INTENT_TIME_START = "KEY_OF_INTENT_TIME_START"
        private const val KEY_OF_INTENT_TIME_END = "KEY_OF_INTENT_TIME_END"
        private const val KEY_OF_INTENT_ORDER_STATE = "KEY_OF_INTENT_ORDER_STATE"
        /**
         * Sent with the picker launch and checked again in onActivityResult, so other results are
         * ignored.
         */
        private const val REQUEST_CHOOSE_TIME_CODE = 1001
        private const val RESULT_SELECTE_TIME = "RESULT_SELECTE_TIME"
    }

    /**
     * 预约ID
     */
    private val appointIdLazy = lazy {
        bundle.getInt(KEY_OF_INTENT_APPOINT_ID)
    }

    private val readAppointId: Int by appointIdLazy

    /**
     * 当前预约状态
     */
    private val pendingStateLazy = lazy {
        // A missing or different state string gives false, so the page falls back to the time-only
        // path.
        bundle.getString(KEY_OF_INTENT_ORDER_STATE) == AppointState.PENDING.value
    }

    private val isPending: Boolean by pendingStateLazy

    /**
     * 更改预约状态/时间
     * [AppointOperateVM]
     */
    private val viewModelLazy = lazy {
        this@ChangeAppointTimeActivity.getViewModel<AppointOperateVM>()
    }

    private val viewModel: AppointOperateVM by viewModelLazy

    // 开始时间
    private var startTime: String? = null

    // 结束时间
    private var endTime: String? = null

    override val layoutId: Int = R.layout.activity_change_time

    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.title = "变更时间"
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        // These hold the times to submit until the picker replaces them; null values are later
        // sent as empty strings.
        startTime = bundle.getString(KEY_OF_INTENT_TIME_START)
        endTime = bundle.getString(KEY_OF_INTENT_TIME_END)
        // 防止重复点击：1秒内只响应一次
        var lastArriveTimeClick = 0L
        findViewById<CommonItemView>(R.id.item_arrive_time).setOnClickListener {
            // The check is strict: taps at 0 ms and 800 ms open one picker, and a tap at exactly
            // 1000 ms is also ignored, while one at 1200 ms opens another.
            if (System.currentTimeMillis() - lastArriveTimeClick > 1000L) {
                lastArriveTimeClick = System.currentTimeMillis()
                startActivityForResult(
                    Intent(
                        this,
                        AppointTimeActivity::class.java
                    ), REQUEST_CHOOSE_TIME_CODE
                )
            }
        }
        findViewById<CommonItemView>(R.id.item_arrive_time).setContentText(
            buildDateRange(
                startTime,
                endTime
            )
        )
        if (isPending) {
            findViewById<GaiaButton>(R.id.btn_commit).text = "变更并受理"
        } else {
            findViewById<GaiaButton>(R.id.btn_commit).text = "确认变更"
        }
        // 防止重复点击：1秒内只响应一次
        var lastCommitClick = 0L
        findViewById<GaiaButton>(R.id.btn_commit).setOnClickListener {
            if (System.currentTimeMillis() - lastCommitClick > 1000L) {
                lastCommitClick = System.currentTimeMillis()
                // isPending is read at click time, but it is lazy and fixed by the extras, so the
                // button label and the chosen call always agree.
                if (isPending) {
                    viewModel.changeAppointState(
                        1,
                        readAppointId,
                        startTime ?: "",
                        endTime ?: ""
                    )
                } else {
                    viewModel.changeAppointTime(readAppointId, startTime ?: "", endTime ?: "")
                }
            }
        }
    }

    override fun initObserver() {
        super.initObserver()
        // Both operations share one handler, because only one of them is triggered per commit.
        observe(viewModel.appointStateState) { state ->
            handleLoadState(state)
        }
        observe(viewModel.appointTimeState) { state ->
            handleLoadState(state)
        }
    }

    private fun handleLoadState(state: LoadState) {
        when (state) {
            is LoadState.Loading -> showProgress()
            is LoadState.Loaded -> operateSuccess()
            is LoadState.LoadError -> operateError(state)
            else -> {}
        }
    }

    private fun operateSuccess() {
        dismissProgress()
        // 刷新今日刷新，预约确认刷新，全部预约刷新
        LongLiveDataHolder.bookingDetailRefresh.postEvent()
        LongLiveDataHolder.bookingListRefresh.postEvent()
        LongLiveDataHolder.scheduleRefresh.postEvent()
        finish()
    }

    private fun operateError(value: LoadState.LoadError) {
        dismissProgress()
        // The page stays open after an error, so the user can tap commit again.
        ToastHelper.show(value.exception?.message)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a different request code leaves the current times unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CHOOSE_TIME_CODE) {
            // If the result has no AppointTime extra, the safe call skips the update.
            data?.getParcelableExtra<AppointTime>(RESULT_SELECTE_TIME)?.run {
                this@ChangeAppointTimeActivity.startTime = beginTime
                this@ChangeAppointTimeActivity.endTime = endTime
                // The start is shown with date and time and the end only as hour and minute,
                // joined by "~", and a missing side is shown as empty.
                findViewById<CommonItemView>(R.id.item_arrive_time).setContentText(
                    "${beginTime?.let {
                        it.convertDateFormat(
                            to = "yyyy-MM-dd HH:mm"
                        )
                    } ?: ""}~${endTime?.let { it.convertDateFormat(to = "HH:mm") } ?: ""}"
                )
            }
        }
    }

}
