/*
 * Fills one AddNewAppoint from pickers, activity results and text fields, then submits it through
 * AddAppointVM. Querying a phone loads a ContactInfo: its name fills the form and, if it has
 * vehicles, VehicleListByPhoneActivity opens and its picked Vehicle comes back through
 * onActivityResult, as does the time range from AppointTimeActivity. Picked values go into appoint
 * at once, while typed fields are copied into it only on commit. Success posts booking list and
 * schedule refresh events and opens AppointSuccessActivity with the shown time range.
 */
package com.brasaza.gaia.appointment.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.AddNewAppoint
import com.brasaza.gaia.appointment.model.AppointTime
import com.brasaza.gaia.appointment.model.AppointType
import com.brasaza.gaia.appointment.model.ContactInfo
import com.brasaza.gaia.appointment.model.Vehicle
import com.brasaza.gaia.appointment.vehicelpicker.VehicleTypePickerActivity
import com.brasaza.gaia.appointment.viewmodel.AddAppointVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.core.widget.GaiaButton
import unnamed.DatePickerHelper
import unnamed.DateUtils
import unnamed.LongLiveDataHolder
import unnamed.ToastHelper
import unnamed.ViewModelResolver
import unnamed.postEvent

/**
 * 新增预约：手机号带出客户及其车辆，选车型、项目、预约时间后提交，成功后进入预约成功页
 */
class AddAppointmentActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_add_appointment

    private val viewModel: AddAppointVM by lazy { ViewModelResolver.getViewModel(this, AddAppointVM::class, null, null) }

    /**
     * Holds the values picked through dialogs and results between clicks; the typed fields
     * overwrite it on every commit, so a resubmit always sends the current text.
     */
    private val appoint = AddNewAppoint()

    /**
     * Sorted by value, largest first; the picker shows each key and the chosen index maps back
     * into this same list, so both sides rely on this one order.
     */
    private val projects = AppointType.values().sortedByDescending { it.value }

    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.title = "新增预约"
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        findViewById<GaiaButton>(R.id.btn_query).setOnClickListener {
            viewModel.getContactInfo(text(R.id.edit_phone))
        }
        findViewById<CommonItemView>(R.id.item_vehicle_type).setOnClickListener {
            VehicleTypePickerActivity.show(this) { setVehicle(it) }
        }
        findViewById<CommonItemView>(R.id.item_type).setOnClickListener {
            // Starts on index 0; the project's value goes into appoint while the row shows the key
            // that was picked.
            DatePickerHelper.showSinglePicker(this, "预约项目", projects.map { it.key }, 0) { index, value ->
                appoint.project = projects[index].value
                findViewById<CommonItemView>(R.id.item_type).setContentText(value)
            }
        }
        findViewById<CommonItemView>(R.id.item_arrive_time).setOnClickListener {
            startActivityForResult(Intent(this, AppointTimeActivity::class.java), REQUEST_TIME)
        }
        findViewById<GaiaButton>(R.id.btn_commit).setOnClickListener {
            appoint.phone = text(R.id.edit_phone)
            appoint.name = text(R.id.edit_name)
            appoint.plateNumber = text(R.id.edit_plate)
            appoint.vin = text(R.id.edit_vin)
            appoint.orderMileage = text(R.id.edit_mileage)
            viewModel.addAppoint(appoint)
        }
    }

    /**
     * Trimmed text of an EditText; an empty field gives an empty string, not null.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    /**
     * Copies brand, serial and type into appoint and joins the non-null ones with spaces for the
     * row, so a brand and a type with no serial show as two words. Plate and VIN replace the typed
     * fields only when the vehicle has them.
     */
    private fun setVehicle(vehicle: Vehicle) {
        appoint.vehicleBrand = vehicle.vehicleBrand
        appoint.vehicleSerial = vehicle.vehicleSerial
        appoint.vehicleType = vehicle.vehicleType
        findViewById<CommonItemView>(R.id.item_vehicle_type).setContentText(
            listOfNotNull(vehicle.vehicleBrand, vehicle.vehicleSerial, vehicle.vehicleType).joinToString(" "))
        vehicle.plateNumber?.let { findViewById<EditText>(R.id.edit_plate).setText(it) }
        vehicle.vin?.let { findViewById<EditText>(R.id.edit_vin).setText(it) }
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.contactState) { state ->
            when (state) {
                is LoadState.Loading -> showProgress()
                is LoadState.Loaded -> {
                    dismissProgress()
                    val contact = state.data<ContactInfo>()
                    contact?.name?.let { findViewById<EditText>(R.id.edit_name).setText(it) }
                    // A null contact or an empty vehicle list opens nothing; only a non-empty list
                    // starts the vehicle picker under REQUEST_VEHICLE.
                    if (!contact?.vehicleInfos.isNullOrEmpty()) {
                        startActivityForResult(Intent(this, VehicleListByPhoneActivity::class.java).apply {
                            putExtra(KEY_OF_PARA_BUNDLE, Bundle().apply { putParcelable("KEY_OF_INTENT_CONTACT_INFO", contact) })
                        }, REQUEST_VEHICLE)
                    }
                }
                is LoadState.LoadError -> {
                    dismissProgress()
                    ToastHelper.show(state.exception?.message)
                }
            }
        }
        observe(viewModel.appointState) { state ->
            when (state) {
                is LoadState.Loading -> showProgress()
                is LoadState.Loaded -> {
                    dismissProgress()
                    LongLiveDataHolder.bookingListRefresh.postEvent()
                    LongLiveDataHolder.scheduleRefresh.postEvent()
                    // The success page gets the row's displayed text, which is the range built by
                    // DateUtils.buildDateRange, or empty if no time was picked.
                    launch<AppointSuccessActivity>(true, Bundle().apply {
                        putString(AppointSuccessActivity.KEY_OF_INTENT_TIME,
                            findViewById<CommonItemView>(R.id.item_arrive_time).content)
                    })
                }
                is LoadState.LoadError -> {
                    dismissProgress()
                    ToastHelper.show(state.exception?.message)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or one that returns no data leaves appoint and the form unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return
        if (requestCode == REQUEST_VEHICLE) {
            data.getParcelableExtra<Vehicle>("RESULT_OF_VEHICLE_TYPE")?.let { setVehicle(it) }
        }
        // Begin and end are both kept in appoint for the request; the row only shows the joined
        // range.
        if (requestCode == REQUEST_TIME) {
            data.getParcelableExtra<AppointTime>(AppointTimeActivity.RESULT_KEY_TIME)?.let {
                appoint.bookingTimeBegin = it.beginTime
                appoint.bookingTimeEnd = it.endTime
                findViewById<CommonItemView>(R.id.item_arrive_time).setContentText(DateUtils.buildDateRange(it.beginTime, it.endTime))
            }
        }
    }

    companion object {
        private const val REQUEST_VEHICLE = 1002
        private const val REQUEST_TIME = 1001
    }
}
