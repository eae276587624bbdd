/*
 * Screen for editing a vehicle's plate number, purchase date and model, prefilled from a parcelled
 * detail model. initData copies the model's ids and values into editModel and fills the views. The
 * pickers change only the views, except the vehicle-type picker, which also sets
 * editModel.vehicleModelId. On commit, the plate is validated, then submitForm reads the views
 * back into editModel and hands it to vm.updateVehicleInfo. The observer on vm.vehicleInfoUpdate
 * shows progress, toasts the result and closes the screen on success.
 */
package com.brasaza.gaia.search_info.activity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.Vehicle
import com.brasaza.gaia.appointment.platepicker.PlatePickerDialogFragment
import com.brasaza.gaia.appointment.vehicelpicker.VehicleTypePickerActivity
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.core.widget.ShapeTextView
import com.brasaza.gaia.search_info.model.SearchVehicleDetailModel
import com.brasaza.gaia.search_info.model.SearchVehicleInfoEditModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import java.util.Calendar
import org.koin.androidx.viewmodel.ext.android.getViewModel
import unnamed.DatePickerHelper
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.DateUtils.convertDateFormat
import unnamed.DateUtils.isoToFormattedDate
import unnamed.EditTextUtils.addTextChangedListener

class SearchVehicleEditVehicleInfoActivity : BaseActivity() {
    override val layoutId = R.layout.activity_search_vehicle_edit_vehicle_info

    /**
     * Null when the bundle has no parcel under this key; editModel fields then stay null, the
     * plate and date views stay blank, and the type view shows only the two separating spaces.
     */
    private val vehicleModel: SearchVehicleDetailModel? by lazy { bundle.getParcelable<SearchVehicleDetailModel>("KEY_OF_VEHICLE_MODEL") }
    private val vm by lazy { getViewModel<SearchInfoVM>() }
    /**
     * Shared state filled step by step by initData, fillVehicle and submitForm; the same instance
     * is sent on every commit.
     */
    private val editModel = SearchVehicleInfoEditModel()

    override fun initView() {
        super.initView()
        toolbarConfig.run {
            title = "修改车辆信息"
            refresh()
        }
        disableRefreshLayout()
        // The hint is visible only while the plate field is empty.
        findViewById<EditText>(R.id.plate_num).addTextChangedListener {
            findViewById<TextView>(R.id.plate_num_hint).apply {
                visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        findViewById<ShapeTextView>(R.id.item_plant_province).setOnClickListener {
            PlatePickerDialogFragment.show(supportFragmentManager) {
                findViewById<ShapeTextView>(R.id.item_plant_province).setText(it)
            }
        }
        findViewById<CommonItemView>(R.id.tv_buy_time).setOnClickListener {
            showDatePicker("购车日期") {
                findViewById<CommonItemView>(R.id.tv_buy_time).setContentText(it)
            }
        }
        findViewById<CommonItemView>(R.id.vehicle_type).setOnClickListener {
            VehicleTypePickerActivity.show(this) { fillVehicle(it) }
        }
        findViewById<GaiaButton>(R.id.btn_commit).setOnClickListener {
            // Only the plate is checked; an empty date or type still submits.
            if (validateInput()) {
                submitForm()
            }
        }
    }

    override fun initData() {
        super.initData()

        // Ids not editable on this screen are copied so the update still carries them.
        editModel.vehicleId = vehicleModel?.vehicleId
        editModel.cusVclOrgId = vehicleModel?.cusVclOrgId
        editModel.vehicleModelId = vehicleModel?.vehicleModelId
        editModel.plateNumber = vehicleModel?.plateNumber
        editModel.purchaseDate = vehicleModel?.purchaseDate

        // Plates of two characters or fewer are not split and leave both plate views empty. For
        // example, "AB12345" puts "AB" in the province view and "12345" in the text field.
        if ((vehicleModel?.plateNumber?.length ?: 0) > 2) {
            findViewById<EditText>(R.id.plate_num).setText(getPlatePart(vehicleModel?.plateNumber, 1))
            findViewById<ShapeTextView>(R.id.item_plant_province).setText(getPlatePart(vehicleModel?.plateNumber, 0))
        }

        // The stored ISO date is shown as yyyy.MM.dd; submitForm converts it back before sending.
        findViewById<CommonItemView>(R.id.tv_buy_time).setContentText(
            vehicleModel?.purchaseDate?.let { it.isoToFormattedDate("yyyy.MM.dd") }
        )

        val vehicleName = formatVehicleName(vehicleModel)
        findViewById<CommonItemView>(R.id.vehicle_type).setContentText(vehicleName)
    }

    override fun initObserver() {
        super.initObserver()
        // Only these three states are handled; any other state leaves the screen as it is.
        observe(vm.vehicleInfoUpdate) { state ->
            if (state is LoadState.Loading) {
                showProgress()
            }

            if (state is LoadState.Loaded) {
                dismissProgress()
                ToastHelper.show("保存成功")
                finish()
            }

            if (state is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(state.exception?.message)
            }
        }
    }

    private fun validateInput(): Boolean {
        // A plate exists only when the text field is non-empty; the province prefix is prepended
        // and the whole value uppercased. An empty field yields null, which passes validation.
        val plateNumber = if (findViewById<EditText>(R.id.plate_num).text.toString().isNotEmpty()) {
            val str = findViewById<ShapeTextView>(R.id.item_plant_province).text.toString()
            val s = findViewById<EditText>(R.id.plate_num).text.toString()
            "${str}${s}".uppercase()
        } else null
        if (!plateNumber.isNullOrEmpty() && !StringUtils.isPlateNumber(plateNumber)) {
            ToastHelper.show("请输入正确的车牌号码")
            return false
        }
        return true
    }

    private fun submitForm() {
        // Built the same way as in validateInput, so the checked plate is the one sent; a null
        // here clears the plate in editModel.
        val plateNumber = if (findViewById<EditText>(R.id.plate_num).text.toString().isNotEmpty()) {
            val str = findViewById<ShapeTextView>(R.id.item_plant_province).text.toString()
            val s = findViewById<EditText>(R.id.plate_num).text.toString()
            "${str}${s}".uppercase()
        } else null
        editModel.plateNumber = plateNumber
        // An empty date view means no date, so purchaseDate is sent as null; otherwise yyyy.MM.dd
        // is converted to the ISO pattern with a zone offset.
        val buyDate = findViewById<CommonItemView>(R.id.tv_buy_time).content.let { if (it == "") null else it }
        editModel.purchaseDate =
            buyDate?.let { it.convertDateFormat("yyyy.MM.dd", "yyyy-MM-dd'T'HH:mm:ssZ") }
        vm.updateVehicleInfo(editModel)
    }

    private fun formatVehicleName(vehicleModel: SearchVehicleDetailModel?): String {
        // Missing parts become empty strings while both spaces stay, so a brand "X" alone renders
        // as "X  ".
        return "${vehicleModel?.vehicleBrand ?: ""} ${vehicleModel?.vehicleSerial ?: ""} ${vehicleModel?.vehicleType ?: ""}"
    }

    // part 0: the two-character province prefix; otherwise the rest of the plate number
    private fun getPlatePart(plateNumber: String?, part: Int): String {
        // take(2) tolerates short input, but substring(2) throws on strings shorter than two
        // characters, which is why callers first require a length above two.
        return when (part) {
            0 -> plateNumber?.let { it.take(2) } ?: ""
            else -> plateNumber?.let { it.substring(2).trim() } ?: ""
        }
    }

    private fun fillVehicle(vehicle: Vehicle) {
        // The picked type's id is stored as the model id, as a string, or null if absent.
        editModel.vehicleModelId = vehicle.vehicleTypeId?.toString()
        val vehicleName = "${vehicle.vehicleBrand ?: ""} ${vehicle.vehicleSerial ?: ""} ${vehicle.vehicleType ?: ""}"
        findViewById<CommonItemView>(R.id.vehicle_type).setContentText(vehicleName)

        // The plate views are overwritten only when the picked vehicle has a plate longer than two
        // characters; otherwise the current entries stay.
        if ((vehicle.plateNumber?.length ?: 0) > 2) {
            findViewById<EditText>(R.id.plate_num).setText(getPlatePart(vehicle.plateNumber, 1))
            findViewById<ShapeTextView>(R.id.item_plant_province).setText(getPlatePart(vehicle.plateNumber, 0))
        }
    }

    private fun showDatePicker(title: String, callback: (String?) -> Unit) {
        val today = Calendar.getInstance()
        val currentYear = today.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so one is added; the picker allows dates from fifty years
        // before today up to today.
        val currentMonth = today.get(Calendar.MONTH) + 1
        val currentDay = today.get(Calendar.DATE)
        DatePickerHelper.showDatePicker(
            this, title, -1,
            currentYear - 50, currentMonth, currentDay, currentYear, currentMonth, currentDay, today
        ) { callback(it?.convertDateFormat(to = "yyyy.MM.dd")) }
    }
}
