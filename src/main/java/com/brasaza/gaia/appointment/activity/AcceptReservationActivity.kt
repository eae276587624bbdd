/*
 * Screen for accepting an appointment. It reads the appointment id, project name and time range
 * from the launching bundle. The user can change the project with a single-choice picker and the
 * time range through AppointTimeActivity, then submits through
 * AppointOperateVM.changeAppointState. The project choice is held in selectedIndex as a position
 * in projectNames, and the time in startTime and endTime; both must be set before submit is
 * accepted. The view model's appointStateState drives the progress dialog, and on success refresh
 * events are posted before the screen finishes.
 */
package com.brasaza.gaia.appointment.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.AppointTime
import com.brasaza.gaia.appointment.viewmodel.AppointOperateVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import kotlinx.android.synthetic.main.activity_accept_reservation_layout.*
import unnamed.DatePickerHelper
import unnamed.DateUtils
import unnamed.LongLiveDataHolder
import unnamed.ToastHelper
import unnamed.ViewModelResolver
import unnamed.postEvent

/**
 * 受理预约
 */
class AcceptReservationActivity : BaseActivity() {

    override val layoutId: Int get() {
        return R.layout.activity_accept_reservation_layout
    }

    /**
     * Read lazily from the bundle; getInt yields 0 when the key is absent.
     */
    private val appointId: Int by lazy {
        bundle.getInt(KEY_OF_INTENT_APPOINT_ID)
    }


    /**
     * Order matters: index 0 is 保养 and 1 is 维修. The picker callback and the submitted project code
     * both rely on these positions.
     */
    private val projectNames = arrayListOf("保养", "维修")

    /**
     * Stays null when the incoming project name matches neither entry, which blocks submit until
     * the user picks one.
     */
    private var selectedIndex: Int? = null


    /**
     * 预约时间
     */
    private var startTime: String? = null
    private var endTime: String? = null

    private var orderProject: String? = null


    private val viewModel: AppointOperateVM by lazy {
        ViewModelResolver.getViewModel(this, AppointOperateVM::class, null, null)
    }

    override fun initView() {
        super.initView()
        toolbarConfig.run {
            title = "受理"
            refresh()
        }
        orderProject = bundle.getString(KEY_OF_INTENT_ORDER_PROJECT)
        // The labeled run lets return@loop stop forEachIndexed at the first match; for example,
        // "维修" sets selectedIndex to 1.
        run loop@{
            projectNames.forEachIndexed { index, s ->
                if (orderProject == s) {
                    selectedIndex = index
                    return@loop
                }
            }
        }
        // Shows the incoming name even when it matched no entry.
        item_type.setContentText(orderProject)


        startTime = bundle.getString(KEY_OF_INTENT_TIME_START)
        endTime = bundle.getString(KEY_OF_INTENT_TIME_END)
        // The time label is filled only when both ends were passed in; otherwise the user has to
        // pick a time.
        if (!startTime.isNullOrEmpty() && !endTime.isNullOrEmpty()) {
            item_arrive_time.setContentText(
                DateUtils.buildDateRange(
                    startTime,
                    endTime
                )
            )
        }

        item_type.setOnClickListener(object : View.OnClickListener {
            private var lastClick: Long = 0

            @SensorsDataInstrumented
            override fun onClick(v: View) {
                // A click within 1000 ms of the last accepted one is ignored, but the tracking
                // call below still runs for every click.
                if (System.currentTimeMillis() - lastClick > 1000) {
                    lastClick = System.currentTimeMillis()

                    // The picker opens at selectedIndex, or at 0 when nothing is selected. The
                    // callback ignores its index argument and maps the value "保养" to 0 and any
                    // other value to 1.
                    DatePickerHelper.showSinglePicker(
                        this@AcceptReservationActivity,
                        "预约项目",
                        projectNames,
                        selectedIndex ?: 0
                    ) { _: Int, value: String ->

                        selectedIndex = if (value == "保养") 0 else 1

                        item_type.setContentText(value)
                    }
                }

                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        })

        item_arrive_time.setOnClickListener(object : View.OnClickListener {
            private var lastClick: Long = 0

            @SensorsDataInstrumented
            override fun onClick(v: View) {
                if (System.currentTimeMillis() - lastClick > 1000) {
                    lastClick = System.currentTimeMillis()

                    val intent = Intent(this@AcceptReservationActivity, AppointTimeActivity::class.java)
                    // The request code 1001 must match the check in onActivityResult, or the
                    // picked time is dropped.
                    intent.putExtra("time_scale", true)
                    startActivityForResult(intent, 1001)
                }

                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        })

        btn_commit.setOnClickListener(object : View.OnClickListener {
            private var lastClick: Long = 0

            @SensorsDataInstrumented
            override fun onClick(v: View) {
                if (System.currentTimeMillis() - lastClick > 1000) {
                    lastClick = System.currentTimeMillis()
                    if (selectedIndex == null) {
                        ToastHelper.show("请选择预约项目")
                    } else if (startTime.isNullOrEmpty() || endTime.isNullOrEmpty()) {
                        ToastHelper.show("请选择预约时间")
                    } else {
                        // Inverts the picker position into the project code: 保养 (0) is sent as 1,
                        // and 维修 (1) is sent as 0.
                        val orderType = if (selectedIndex == 0) 1 else 0
                        // The ?: "" fallbacks never take effect, because the empty check above has
                        // already rejected null or empty times.
                        viewModel.changeAppointState(
                            1, appointId, startTime ?: "",
                            endTime ?: "", project = orderType
                        )
                    }
                }

                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        })
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.appointStateState) { state ->
            handleLoadState(state)
        }
    }

    /**
     * Only Loading, Loaded and LoadError are handled; any other state leaves the UI unchanged.
     */
    private fun handleLoadState(state: LoadState) {
        if (state is LoadState.Loading) {
            showProgress()
        }
        if (state is LoadState.Loaded) {
            dismissProgress()
            // These three refresh events are posted before finish, and only on success; a failure
            // keeps the screen open after the toast.
            LongLiveDataHolder.bookingDetailRefresh.postEvent()
            LongLiveDataHolder.bookingListRefresh.postEvent()
            LongLiveDataHolder.scheduleRefresh.postEvent()
            finish()
        }
        if (state is LoadState.LoadError) {
            dismissProgress()
            ToastHelper.show(state.exception?.message)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or foreign results leave the earlier time and label unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1001 && data != null) {
            val resultTime = data.getParcelableExtra<AppointTime>("RESULT_SELECTE_TIME")
            if (resultTime != null) {
                startTime = resultTime.beginTime
                endTime = resultTime.endTime
                // startTime and endTime keep the raw strings returned by the picker. Only the
                // label is reformatted: the begin as yyyy-MM-dd HH:mm, then "~", then the end as
                // HH:mm. A null end leaves the text after the tilde empty.
                item_arrive_time.setContentText(
                    "${
                        resultTime.beginTime?.let {
                            DateUtils.convertDateFormat(
                                it,
                                to = "yyyy-MM-dd HH:mm"
                            )
                        } ?: ""
                    }~${
                        resultTime.endTime?.let {
                            DateUtils.convertDateFormat(
                                it,
                                to = "HH:mm"
                            )
                        } ?: ""
                    }"
                )
            }
        }
    }

    /**
     * Keys read from the launching bundle. Both TIME_START and TIME_END must be present for the
     * time to be prefilled.
     */
    companion object {
        const val KEY_OF_INTENT_ORDER_PROJECT = "KEY_OF_INTENT_ORDER_PROJECT"

        const val KEY_OF_INTENT_APPOINT_ID = "KEY_OF_INTENT_APPOINT_ID"

        const val KEY_OF_INTENT_TIME_START = "KEY_OF_INTENT_TIME_START"
        const val KEY_OF_INTENT_TIME_END = "KEY_OF_INTENT_TIME_END"

    }
}
