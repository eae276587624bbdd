/*
 * Collects a customer and vehicle record from a form and sends it to UserImportVM. initView sets
 * up input modes and calls bindListeners, which wires the pickers, a plate hint toggle, debounced
 * clicks and the submit button. initObserver turns the view model's load state into a progress
 * indicator and result dialogs. A submit click runs validateInput and then submitForm, which reads
 * the fields through getVIN and getPlateNumber. selectedVehicle is the only field state shared by
 * the vehicle picker callback, submitForm and clearForm.
 */
package com.brasaza.gaia.user_import

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.Vehicle
import com.brasaza.gaia.appointment.platepicker.PlatePickerDialogFragment
import com.brasaza.gaia.appointment.vehicelpicker.VehicleTypePickerActivity
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.extension.KAlertDialog
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.core.widget.ShapeTextView
import com.brasaza.gaia.user_import.model.AddUserImport
import com.brasaza.gaia.user_import.viewmodel.UserImportVM
import java.util.Calendar
import java.util.Locale
import unnamed.AnalyticsTracker
import unnamed.DatePickerHelper
import unnamed.EditTextUtils
import unnamed.KeyboardUtils
import unnamed.PlateInputHelper
import unnamed.StringUtils
import unnamed.DateUtils
import unnamed.ToastHelper
import unnamed.ViewModelResolver

class UserImportEnterActivity : BaseActivity() {

    /**
     * Set by the vehicle type picker and cleared by clearForm; when it is null, submitForm sends
     * no brand, series, type or model id.
     */
    private var selectedVehicle: Vehicle? = null

    override val layoutId: Int = R.layout.activity_user_import_enter

    /**
     * Resolved lazily on first access, which is the observe call in initObserver.
     */
    private val viewModel: UserImportVM by lazy {
        ViewModelResolver.getViewModel(this, UserImportVM::class, null, null)
    }

    override fun initView() {
        super.initView()

        AnalyticsTracker.track("app_enter_customer", "app_enter_customer_page", "app_click_customer_page")

        val toolbarManager = toolbarConfig
        toolbarManager.title = "基盘客户录入"
        toolbarManager.refresh()
        findViewById<CommonItemView>(R.id.item_user_phone).setInputType(2)

        findViewById<CommonItemView>(R.id.item_vehicle_vin).setVinInputMode()
        // PlateInputHelper gets the bare plate field; the province prefix lives in a separate view
        // and is joined back on in getPlateNumber.
        PlateInputHelper.setup(findViewById(R.id.item_plate_num))

        findViewById<CommonItemView>(R.id.item_vehicle_price).setAmountInputMode()

        // Links keyboard visibility to the submit button so the button can be shown or hidden
        // while typing.
        KeyboardUtils.showHideBottomBtnByKeyboards(this, findViewById(R.id.btn_submit))

        bindListeners()
    }


    override fun initObserver() {
        super.initObserver()
        // Each state is checked separately, so a state that is neither Loading, Loaded nor
        // LoadError changes nothing on screen.
        observe(viewModel.loadState) { loadState ->
            if (loadState is LoadState.Loading) {
                showProgress()
            }
            if (loadState is LoadState.Loaded) {
                dismissProgress()
                KAlertDialog.show(this) {
                    title = "录入成功"
                    message = "可能存在延迟，请客户刷新后查看"
                    negativeText = "继续录入"
                    positiveText = "完成"
                }.onNegativeButtonClick {
                    clearForm()
                    it.dismiss()
                }.onPositiveButtonClick {
                    it.dismiss()
                    finish()
                }
            }
            if (loadState is LoadState.LoadError) {
                dismissProgress()
                KAlertDialog.show(this) {
                    title = "录入失败"
                    // A missing exception or a null message gives an empty message, so the dialog
                    // still shows its title.
                    message = loadState.exception?.message ?: ""
                    positiveText = "确定"
                }.onPositiveButtonClick {
                    it.dismiss()
                }
            }
        }
    }


    private fun bindListeners() {
        findViewById<ShapeTextView>(R.id.item_plant_province).apply {
            // Clicks within one second of the last handled click are ignored
            var lastClickTime = 0L
            // lastClickTime belongs to this listener's closure, so each view is debounced on its
            // own and clicks on one view do not block another.
            setOnClickListener {
                if (System.currentTimeMillis() - lastClickTime > 1000L) {
                    lastClickTime = System.currentTimeMillis()
                    PlatePickerDialogFragment.show(supportFragmentManager) {
                        findViewById<ShapeTextView>(R.id.item_plant_province).setText(it)
                    }
                }
            }
        }

        findViewById<EditText>(R.id.item_plate_num).apply {
            // The hint is visible only while the plate field is empty and hides as soon as any
            // character is typed.
            EditTextUtils.addTextChangedListener(this) {
                this@UserImportEnterActivity.findViewById<TextView>(R.id.plate_num_hint).visibility =
                    if (it.isEmpty()) View.VISIBLE else View.GONE
            }
        }

        findViewById<CommonItemView>(R.id.item_vehicle_type).apply {
            var lastClickTime = 0L
            setOnClickListener {
                if (System.currentTimeMillis() - lastClickTime > 1000L) {
                    lastClickTime = System.currentTimeMillis()
                    VehicleTypePickerActivity.show(this@UserImportEnterActivity) {
                        selectedVehicle = it
                        // Null parts become empty strings, and trim removes only the outer spaces.
                        // For example, brand "B", series null and type "T" give "B  T" with two
                        // inner spaces.
                        findViewById<CommonItemView>(R.id.item_vehicle_type).setContentText("${it.vehicleBrand ?: ""} ${it.vehicleSerial ?: ""} ${it.vehicleType ?: ""}".trim())
                    }
                }
            }
        }

        findViewById<CommonItemView>(R.id.item_vehicle_buy_date).apply {
            var lastClickTime = 0L
            setOnClickListener {
                if (System.currentTimeMillis() - lastClickTime > 1000L) {
                    lastClickTime = System.currentTimeMillis()
                    showDatePickerDialog("购车日期") {
                        findViewById<CommonItemView>(R.id.item_vehicle_buy_date).setContentText(it)
                    }
                }
            }
        }

        findViewById<CommonItemView>(R.id.item_vehicle_register_date).apply {
            var lastClickTime = 0L
            setOnClickListener {
                if (System.currentTimeMillis() - lastClickTime > 1000L) {
                    lastClickTime = System.currentTimeMillis()
                    showDatePickerDialog("注册登记日期") {
                        findViewById<CommonItemView>(R.id.item_vehicle_register_date).setContentText(it)
                    }
                }
            }
        }

        findViewById<GaiaButton>(R.id.btn_submit).apply {
            var lastClickTime = 0L
            setOnClickListener {
                if (System.currentTimeMillis() - lastClickTime > 1000L) {
                    lastClickTime = System.currentTimeMillis()
                    AnalyticsTracker.track("app_enter_customer", "app_enter_customer_page", "app_click_customer_submit")
                    // Nothing is sent when validation fails; validateInput has already shown the
                    // reason as a toast.
                    if (validateInput()) {
                        submitForm()
                    }
                }
            }
        }

        // Only the three required fields drive updateSubmitState, so editing optional fields never
        // changes whether the button is enabled.
        listOf(
            findViewById<CommonItemView>(R.id.item_user_name),
            findViewById<CommonItemView>(R.id.item_user_phone),
            findViewById<CommonItemView>(R.id.item_vehicle_vin)
        ).forEach { it.setOnContentChangedListener { updateSubmitState() } }
    }

    /**
     * Checks run in order and stop at the first failure, so at most one toast is shown: name,
     * phone, a VIN of exactly 17 characters, then the plate, which is checked only when one was
     * entered.
     */
    private fun validateInput(): Boolean {
        val name = findViewById<CommonItemView>(R.id.item_user_name).content
        if (name.isEmpty()) {
            ToastHelper.show("请输入正确的姓名")
            return false
        }
        if (!StringUtils.isPhoneNumber(findViewById<CommonItemView>(R.id.item_user_phone).content)) {
            ToastHelper.show("请输入正确的手机号")
            return false
        }
        if (getVIN().length != 17) {
            ToastHelper.show("请输入正确的车架号")
            return false
        }
        val plate = getPlateNumber()
        // An empty plate passes because the plate is optional; getPlateNumber returns an empty
        // string when the plate field is blank.
        if (plate.isNotEmpty() && !StringUtils.isPlateNumber(plate)) {
            ToastHelper.show("请输入正确的车牌号")
            return false
        }
        return true
    }

    private fun submitForm() {
        val name = findViewById<CommonItemView>(R.id.item_user_name).content
        val phoneNumber = findViewById<CommonItemView>(R.id.item_user_phone).content
        val vin = getVIN()
        val plateNumber = getPlateNumber()
        val buyDate = findViewById<CommonItemView>(R.id.item_vehicle_buy_date).content
        val registerDate = findViewById<CommonItemView>(R.id.item_vehicle_register_date).content
        val price = findViewById<CommonItemView>(R.id.item_vehicle_price).content

        // Optional values are set only when non-empty, so skipped fields keep whatever
        // AddUserImport holds by default instead of being sent as empty strings.
        viewModel.addUserImport(AddUserImport().apply {
            this.name = name
            this.phone = phoneNumber
            this.vin = vin
            if (plateNumber.isNotEmpty()) {
                this.plateNumber = plateNumber
            }
            selectedVehicle?.let {
                this.vehicleBrand = it.vehicleBrand
                this.vehicleSerial = it.vehicleSerial
                this.vehicleType = it.vehicleType
                // The picker's vehicleTypeId is sent as vehicleModelId.
                this.vehicleModelId = it.vehicleTypeId
            }
            if (buyDate.isNotEmpty()) {
                // The pickers fill these fields in the "yyyy.MM.dd" form, and swapping the dots
                // gives "yyyy-MM-dd" for submission.
                this.purchaseDate = buyDate.replace(".", "-")
            }
            if (registerDate.isNotEmpty()) {
                this.firstRegDate = registerDate.replace(".", "-")
            }
            if (price.isNotEmpty()) {
                this.price = price
            }
        })
    }

    private fun updateSubmitState() {
        // The button is enabled only when all three required items report isFilled.
        findViewById<GaiaButton>(R.id.btn_submit).isEnabled =
            findViewById<CommonItemView>(R.id.item_user_name).isFilled() &&
                    findViewById<CommonItemView>(R.id.item_user_phone).isFilled() &&
                    findViewById<CommonItemView>(R.id.item_vehicle_vin).isFilled()
    }

    private fun clearForm() {
        val itemsToClear = listOf(
            findViewById<CommonItemView>(R.id.item_user_name),
            findViewById<CommonItemView>(R.id.item_user_phone),
            findViewById<CommonItemView>(R.id.item_vehicle_vin),
            findViewById<CommonItemView>(R.id.item_vehicle_type),
            findViewById<CommonItemView>(R.id.item_vehicle_buy_date),
            findViewById<CommonItemView>(R.id.item_vehicle_register_date),
            findViewById<CommonItemView>(R.id.item_vehicle_price)
        )
        // Clearing the type item's text alone would leave the old vehicle in place, so
        // selectedVehicle is reset below as well.
        itemsToClear.forEach { it.setContentText("") }
        // The province prefix goes back to this fixed value rather than to empty, so
        // getPlateNumber always has a prefix.
        findViewById<ShapeTextView>(R.id.item_plant_province).setText("川A")
        findViewById<EditText>(R.id.item_plate_num).setText("")
        selectedVehicle = null
    }

    private fun getPlateNumber(): String {
        val plateEditText = findViewById<EditText>(R.id.item_plate_num)
        // The province is added only when the plate field has text. Province "P" and plate "ab12c"
        // give "PAB12C"; Locale.ROOT keeps upper-casing the same on every device locale.
        return if (plateEditText.text.toString().isNotEmpty()) {
            val provinceText = findViewById<ShapeTextView>(R.id.item_plant_province).text.toString()
            "$provinceText${plateEditText.text.toString()}".toUpperCase(Locale.ROOT)
        } else {
            ""
        }
    }

    private fun getVIN(): String {
        val vin = findViewById<CommonItemView>(R.id.item_vehicle_vin).content
        return if (vin.isNotEmpty()) vin.toUpperCase(Locale.ROOT) else ""
    }

    private fun showDatePickerDialog(title: String, callback: (String?) -> Unit) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so adding 1 gives the 1 to 12 month the picker bounds use.
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        // The allowed range runs from the same day fifty years ago up to today, so future dates
        // cannot be picked.
        DatePickerHelper.showDatePicker(this, title, -1,
            year - 50, month, day,
            year, month, day, calendar) { selectedDate ->
            callback.invoke(selectedDate?.let { DateUtils.convertDateFormat(it, to = "yyyy.MM.dd") })
        }
    }
}
