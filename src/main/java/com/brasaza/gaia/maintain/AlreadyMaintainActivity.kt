/*
 * Loads next-maintenance data for one clue, then lets the user submit either an appointment time
 * or a next maintenance date and mileage. initData requests the data, and the nextMaintainState
 * observer stores it in maintainData and picks which input rows are visible. The submit handler
 * branches on maintainType and maintainData: it calls createMaintain with paramsMap or
 * updateNextMaintainData with the date and mileage. The appointment time comes back through
 * onActivityResult under request code 1001 and fills paramsMap. On success, both result observers
 * finish this screen, post a list-refresh event and open a list screen chosen by isAppoint.
 */
package com.brasaza.gaia.maintain

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.activity.AppointTimeActivity
import com.brasaza.gaia.appointment.model.AppointTime
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.maintain.model.MaintainDetail
import com.brasaza.gaia.maintain.model.NextMaintainData
import com.brasaza.gaia.maintain.viewmodel.MaintainOperateVM
import java.util.Calendar
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ToastHelper.show as toast
import unnamed.DatePickerHelper
import unnamed.MaintainCacheHolder
import unnamed.hideKeyboard
import unnamed.gone
import unnamed.visible
import unnamed.postEvent
import unnamed.NumberUtils.roundToString
import unnamed.DateUtils.convertDateFormat
import unnamed.DateUtils.buildDateRange

// 近期保养界面：接待保养且无对应的预约单时，展示预约时间输入；其他情况，展示下次保养时间与里程
class AlreadyMaintainActivity : BaseActivity() {

    private val viewModel: MaintainOperateVM by viewModel()

    /**
     * Null until nextMaintainState reports Loaded; until then the submit handler treats the clue
     * as having no valid order.
     */
    private var maintainData: NextMaintainData? =  null

    private val detail: MaintainDetail? by lazy { bundle.getParcelable("ALREADY_MAINTAIN_KEY_OF_MAINTAIN_DETAIL") }

    /**
     * Falls back to an empty string when the detail or its clue info is absent, and that value is
     * still sent to every view model call.
     */
    private val clueId by lazy { detail?.clueInfo?.id ?: "" }

    private val maintainType: String? by lazy { bundle.getString("MAINTAIN_KEY_OF_MAINTAIN_TYPE") }

    private val isAppoint by lazy { bundle.getBoolean("MAINTAIN_DETAIL_KEY_OF_IS_APPOINT", false) }

    /**
     * Holds bookingTimeBegin and bookingTimeEnd from onActivityResult plus smsSend added at
     * submit; while empty, the create path reports that no appointment was chosen.
     */
    private val paramsMap by lazy { hashMapOf<String, Any>() }

    override val layoutId = R.layout.activity_already_maintain

    override fun initView() {
        super.initView()

        toolbarConfig.also {
            it.title = (
                when (maintainType) {
                    "MAINTAIN_TYPE_OF_ALREADY_MAINTAIN" -> {
                        // The maintain hint is shown only for the already-maintained type; the
                        // toolbar title is switched the same way.
                        findViewById<TextView>(R.id.str_maintain_hint).visible()
                        "近期已保养"
                    }
                    else -> "受理保养"
                }
            )
            it.refresh()
        }

        disableRefreshLayout()

        // The page stays in its empty state until the first Loaded result calls showNormal.
        showEmpty()

        // 1秒内重复点击不处理
        var lastNextTimeClick = 0L
        // Each click handler keeps its own last-click timestamp captured by the lambda, so a click
        // within 1000 ms of the last accepted one is ignored.
        findViewById<CommonItemView>(R.id.item_next_maintain_time)
            .setOnClickListener {
                if (System.currentTimeMillis() - lastNextTimeClick > 1000L) {
                    lastNextTimeClick = System.currentTimeMillis()
                    val calendar = Calendar.getInstance()
                    // 默认选中明天
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1)
                    // The month is shifted by one because Calendar.MONTH is zero-based; the picked
                    // text is stored as yyyy.MM.dd, the format the submit handler parses back.
                    DatePickerHelper.showDatePicker(
                        this@AlreadyMaintainActivity,
                        "下次保养时间",
                        -1,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH)
                    ) { text ->
                        findViewById<CommonItemView>(R.id.item_next_maintain_time)
                            .setContentText(text?.convertDateFormat(to = "yyyy.MM.dd"))
                    }
                }
            }

        findViewById<CommonItemView>(R.id.item_appoint_time).run {
            var lastAppointTimeClick = 0L
            setOnClickListener {
                if (System.currentTimeMillis() - lastAppointTimeClick > 1000L) {
                    lastAppointTimeClick = System.currentTimeMillis()
                    // The request code must match the one checked in onActivityResult, or the
                    // chosen time is dropped.
                    this@AlreadyMaintainActivity.startActivityForResult(
                        Intent(this@AlreadyMaintainActivity, AppointTimeActivity::class.java),
                        1001
                    )
                }
            }

            // For non-already types the button starts disabled while no appointment is shown, and
            // the content listener below re-enables it once the row has text.
            if (maintainType != "MAINTAIN_TYPE_OF_ALREADY_MAINTAIN" && content.isEmpty()) {
                this@AlreadyMaintainActivity.findViewById<GaiaButton>(R.id.btn_submit).isEnabled = false
            }
            setOnContentChangedListener { time ->
                this@AlreadyMaintainActivity.findViewById<GaiaButton>(R.id.btn_submit).isEnabled =time.isNotEmpty()
            }
        }

        // Only toggles the button after data has loaded and reports a valid order; otherwise
        // editing the date leaves the button state alone.
        findViewById<CommonItemView>(R.id.item_next_maintain_time).setOnContentChangedListener { text ->
            maintainData?.let { data ->
                if (data.hasValidOrder == true) {
                    findViewById<GaiaButton>(R.id.btn_submit).isEnabled =text.isNotEmpty()
                }
            }
        }

        findViewById<CommonItemView>(R.id.item_next_maintain_mileage).run {
            setAmountInputMode(1_000_000f)
            setInputType(2)
        }

        var lastSubmitClick = 0L
        findViewById<GaiaButton>(R.id.btn_submit).setOnClickListener {
            if (System.currentTimeMillis() - lastSubmitClick <= 1000L) {
                return@setOnClickListener
            }
            lastSubmitClick = System.currentTimeMillis()
            // Create path: receive type with hasValidOrder not true, which includes data not yet
            // loaded; all other cases update the next date and mileage.
            if (maintainType == "MAINTAIN_TYPE_OF_RECEIVE_MAINTAIN" && maintainData?.hasValidOrder != true) {
                if (paramsMap.isEmpty()) {
                    toast("请选择预约时间")
                    return@setOnClickListener
                }
                // smsSend is rewritten on each submit, so the latest checkbox state is sent.
                paramsMap["smsSend"]= findViewById<CheckBox>(R.id.maintain_sms_is_send).isChecked
                viewModel.createMaintain(clueId, paramsMap)
                return@setOnClickListener
            }
            // Converts the displayed yyyy.MM.dd back to the zoned timestamp format; a blank result
            // stops the submit.
            val time = findViewById<CommonItemView>(R.id.item_next_maintain_time).content
                .convertDateFormat("yyyy.MM.dd", "yyyy-MM-dd'T'HH:mm:ssZ")
            if (time.isNullOrBlank()) {
                toast("请选择下次保养时间")
                return@setOnClickListener
            }
            // Strips a km suffix the mileage item may show before validating.
            val mileage = findViewById<CommonItemView>(R.id.item_next_maintain_mileage).content.replace("km", "")
            if (mileage.isBlank()) {
                toast("请输入下次保养里程")
                return@setOnClickListener
            }
            // 里程无法解析为整数时不拦截，继续提交
            runCatching {
                val mileageValue = mileage.toInt()
                if (mileageValue <= 0) {
                    toast("仅支持输入大于0的正整数")
                    return@setOnClickListener
                }
                // Compares against the current mileage, treating a missing one as 0.0; with
                // nowMileage 5000.0, input 5000 is rejected and 5001 passes. The return exits the
                // click handler because runCatching is inline.
                if ((detail?.maintenanceInfo?.nowMileage ?: 0.0) >= mileageValue) {
                    toast("下次保养里程不能小于等于当前里程")
                    return@setOnClickListener
                }
            }
            // Sends the stripped mileage string, not the parsed integer.
            viewModel.updateNextMaintainData(
                clueId,
                mileage,
                time
            )
        }
        // The SMS option row is shown only for the receive-maintain type.
        when(maintainType){
            "MAINTAIN_TYPE_OF_RECEIVE_MAINTAIN"->findViewById<ConstraintLayout>(R.id.send_msm).visible()
            else->findViewById<ConstraintLayout>(R.id.send_msm).gone()
        }
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.nextMaintainState) { state ->
            if (state is LoadState.Loading) showProgress()
            if (state is LoadState.Loaded) {
                dismissProgress()
                showNormal()
                // Assumes a Loaded state always carries NextMaintainData; a null payload throws
                // here.
                val data = state.data<NextMaintainData>()!!
                maintainData = data
                // Without a valid order on a receive visit only the appointment row is shown;
                // otherwise the date and mileage rows are shown instead.
                if (maintainType == "MAINTAIN_TYPE_OF_RECEIVE_MAINTAIN" && data.hasValidOrder == false) {
                    findViewById<CommonItemView>(R.id.item_appoint_time).visible()
                    findViewById<CommonItemView>(R.id.item_next_maintain_time).gone()
                    findViewById<CommonItemView>(R.id.item_next_maintain_mileage).gone()
                } else {
                    findViewById<CommonItemView>(R.id.item_appoint_time).gone()
                    findViewById<CommonItemView>(R.id.item_next_maintain_time).visible()
                    findViewById<CommonItemView>(R.id.item_next_maintain_mileage).visible()
                }
                // Both rows are prefilled whether visible or not; the date uses the same display
                // format as the picker, and the mileage is rounded to zero decimals.
                findViewById<CommonItemView>(R.id.item_next_maintain_time)
                    .setContentText(data.nextMaintenanceDate?.convertDateFormat(to = "yyyy.MM.dd"))
                findViewById<CommonItemView>(R.id.item_next_maintain_mileage)
                    .setContentText(roundToString(data.nextMaintenanceMileage, 0))
                // The existing-order notice appears only for a receive visit whose data reports a
                // valid order.
                findViewById<TextView>(R.id.tv_has_order).visibility =
                    if (maintainType == "MAINTAIN_TYPE_OF_RECEIVE_MAINTAIN" && data.hasValidOrder == true) View.VISIBLE else View.GONE
            }
            if (state is LoadState.LoadError) {
                dismissProgress()
                toast(state.exception?.message)
            }
        }

        observe(viewModel.updateState) { state ->
            if (state is LoadState.Loading) showProgress()
            if (state is LoadState.Loaded) {
                dismissProgress()
                toast("提交成功")
                // Finishes before opening the list so this screen leaves the back stack; the
                // posted event tells list screens to refresh.
                finish()
                MaintainCacheHolder.maintainListRefresh.postEvent()
                // isAppoint from the bundle decides whether the appointment list or the general
                // maintenance list opens.
                if (isAppoint)
                    startActivity(Intent(this, AppointmentMaintainActivity::class.java))
                else
                    startActivity(Intent(this, MaintainListActivity::class.java))
            }
            if (state is LoadState.LoadError) {
                dismissProgress()
                toast(state.exception?.message)
            }
        }

        // Handles createMaintain results the same way updateState handles updates.
        observe(viewModel.createState) { state ->
            if (state is LoadState.Loading) showProgress()
            if (state is LoadState.Loaded) {
                dismissProgress()
                toast("提交成功")
                finish()
                MaintainCacheHolder.maintainListRefresh.postEvent()
                if (isAppoint)
                    startActivity(Intent(this, AppointmentMaintainActivity::class.java))
                else
                    startActivity(Intent(this, MaintainListActivity::class.java))
            }
            if (state is LoadState.LoadError) {
                dismissProgress()
                toast(state.exception?.message)
            }
        }
    }

    override fun initData() {
        super.initData()
        // The only data request; the rows and button states above depend on its result.
        viewModel.getNextMaintainData(clueId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == 1001 && data != null) {
            val time = data.getParcelableExtra<AppointTime>("RESULT_SELECTE_TIME")
            time?.let {
                // Booking params are stored only when both ends are non-blank, but the row text is
                // set in either case, and the row's content listener then enables submit.
                if (!it.beginTime.isNullOrBlank() && !it.endTime.isNullOrBlank()) {
                    paramsMap["bookingTimeBegin"] = it.beginTime
                    paramsMap["bookingTimeEnd"] = it.endTime
                }
                findViewById<CommonItemView>(R.id.item_appoint_time).setContentText(buildDateRange(it.beginTime, it.endTime))
            }
        }
    }

    override fun onBackPressed() {
        // Closes the soft keyboard first, since the mileage input may still hold focus.
        hideKeyboard()
        super.onBackPressed()
    }

    companion object
}
