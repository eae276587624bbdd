/*
 * Edits a rescue claim record on one screen. populateForm loads a RescueClipAnalysisResult into
 * the views, the user edits the fields, and buildAnalysisResult reads the views back into a new
 * result. The selected claim-party button decides whether the insurance company field is shown and
 * required. Content changes on four fields, and switches of claim party, call notifyValidity,
 * which reports a pass or fail flag to the callback set through setResultCallback. isInputValid is
 * a separate, stricter check that shows a toast. Nearly every method calls requireView(), so they
 * may only be called while the fragment's view exists.
 */
package com.brasaza.gaia.rescue_input.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.Vehicle
import com.brasaza.gaia.appointment.platepicker.PlatePickerDialogFragment
import com.brasaza.gaia.appointment.vehicelpicker.VehicleTypePickerActivity
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.model.RescueClipAnalysisResult
import com.brasaza.gaia.core.widget.CommonItemView
import com.brasaza.gaia.core.widget.ShapeTextView
import com.brasaza.gaia.rescue.RescueSelectInsuranceCompanyActivity
import unnamed.BaseFragment
import unnamed.ClaimParty
import unnamed.DatePickerHelper
import unnamed.ToastHelper
import unnamed.EditTextUtils.addTextChangedListener
import unnamed.DateUtils.convertDateFormat
import unnamed.StringUtils.checkPhoneFormat
import unnamed.StringUtils.checkPlatNumFormat
import unnamed.StringUtils.checkVin
import unnamed.singleClick
import unnamed.DateUtils.toDateTimeText
import java.util.Calendar

class RescueInputFragment : BaseFragment() {

    /**
     * Set only by populateForm, and only its smsId is copied into results built by
     * buildAnalysisResult.
     */
    private var analysisResult: RescueClipAnalysisResult? = null
    /**
     * Set by the vehicle type picker and cleared by populateForm; while null, buildAnalysisResult
     * leaves all vehicle fields unset, even if the vehicle type item shows text.
     */
    private var vehicle: Vehicle? = null

    /**
     * Receives each result of notifyValidity; while null, validity changes go nowhere.
     */
    private var resultCallback: ((Boolean) -> Unit)? = null

    /**
     * Lazy, so the first access must come after the view is inflated. selectSourceButton finds the
     * selected button in this array by equality.
     */
    private val sourceButtons: Array<TextView> by lazy {
        arrayOf(
            requireView().findViewById<TextView>(R.id.btn_source_insurance),
            requireView().findViewById<TextView>(R.id.btn_source_third)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_rescue_input, container, false)
    }

    /**
     * Every step here looks up views through requireView(), so this must run after the layout is
     * inflated.
     */
    override fun initArguments() {
        super.initArguments()

        val selectedInsurance = requireView().findViewById<TextView>(R.id.btn_source_insurance)
        // Starts with the insurance party selected, which shows the company item and sets the
        // push-time title. notifyValidity is not called here, so the callback gets no first value
        // until a later change.
        selectSourceButton(selectedInsurance)
        // 赔付方
        sourceButtons.forEach {
            it.setOnClickListener { btn ->
                selectSourceButton(btn as TextView)
                // Switching party changes which fields are required, so validity is recalculated
                // right away.
                notifyValidity()
            }
        }

        requireView().findViewById<CommonItemView>(R.id.item_insurance_company).setOnClickListener {
            val intent = Intent(context, RescueSelectInsuranceCompanyActivity::class.java)
            // 给intent传递额外的参数
            val bundle = Bundle()
            // 携带当前选中的保险公司
            bundle.putString(
                "KEY_OF_SELECTED_COMPANY",
                requireView().findViewById<CommonItemView>(R.id.item_insurance_company).content
            )
            intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
            // Request code 1 is sent, but onActivityResult does not check it.
            startActivityForResult(intent, 1)
        }

        requireView().findViewById<CommonItemView>(R.id.item_push_time).setOnClickListener {
            activity?.let {
                // The picked date goes through toDateTimeText before display; buildAnalysisResult
                // later parses the displayed text with the pattern yyyy.MM.dd HH:mm:ss.
                showDatePicker(requireView().findViewById<CommonItemView>(R.id.item_push_time).title) { date ->
                    requireView().findViewById<CommonItemView>(R.id.item_push_time).setContentText(toDateTimeText(date))
                }
            }
        }
        requireView().findViewById<CommonItemView>(R.id.item_accident_time).setOnClickListener {
            activity?.let {
                showDatePicker(requireView().findViewById<CommonItemView>(R.id.item_accident_time).title) { date ->
                    requireView().findViewById<CommonItemView>(R.id.item_accident_time).setContentText(toDateTimeText(date))
                }
            }
        }

        // 联系人
        requireView().findViewById<CommonItemView>(R.id.item_contact).setMaxLength(64)
        // 联系电话
        requireView().findViewById<CommonItemView>(R.id.item_phone).setInputType(2)
        // 车架号
        requireView().findViewById<CommonItemView>(R.id.item_vin)
            .setVinInputMode()
        // 车型
        requireView().findViewById<CommonItemView>(R.id.item_vehicle_type).singleClick {
            (activity as? BaseActivity)?.let {
                VehicleTypePickerActivity.show(it) {
                    // Here `it` is the picked Vehicle, which shadows the activity. It is kept so
                    // buildAnalysisResult can copy its ids and names.
                    this.vehicle = it
                    // Nulls become empty strings and trim() removes only the outer spaces. For
                    // example, brand "A", serial null and type "C" give "A  C", with two spaces.
                    requireView().findViewById<CommonItemView>(R.id.item_vehicle_type).setContentText(
                        ("${it.vehicleBrand ?: ""} ${it.vehicleSerial ?: ""} ${it.vehicleType ?: ""}".trim())
                    )
                }
            }
        }

        // 车牌号省简称
        requireView().findViewById<ShapeTextView>(R.id.item_plant_province).setOnClickListener {
            // When fragmentManager is null the tap does nothing.
            fragmentManager?.let {
                PlatePickerDialogFragment.show(it) { platePrefix ->
                    requireView().findViewById<ShapeTextView>(R.id.item_plant_province).text = platePrefix
                }
            }
        }

        val editTextPlateNumber = requireView().findViewById<EditText>(R.id.plate_num)
        // The hint is visible only while the plate number field is empty.
        editTextPlateNumber.addTextChangedListener() { text ->
            requireView().findViewById<TextView>(R.id.plate_num_hint).visibility = if (text.isEmpty()) View.VISIBLE else View.GONE
        }

        // 监听输入变化，通知当前有效性
        listOf(
            requireView().findViewById<CommonItemView>(R.id.item_insurance_company),
            requireView().findViewById<CommonItemView>(R.id.item_accident_time),
            requireView().findViewById<CommonItemView>(R.id.item_contact),
            requireView().findViewById<CommonItemView>(R.id.item_phone)
        ).forEach { field ->
            field.setOnContentChangedListener { notifyValidity() }
        }
    }

    /**
     * Checks run in a fixed order; the first failure shows its toast and returns false. VIN and
     * plate number are optional and are checked only when not empty.
     */
    fun isInputValid(): Boolean {
        // The insurance company is required only while the insurance party is selected.
        if (requireView().findViewById<TextView>(R.id.btn_source_insurance).isSelected &&
            requireView().findViewById<CommonItemView>(R.id.item_insurance_company).content.isEmpty()) {
            ToastHelper.show("请选择保险公司名称")
            return false
        }
        if (requireView().findViewById<CommonItemView>(R.id.item_accident_time).content.isEmpty()) {
            ToastHelper.show("请选择事故时间")
            return false
        }
        if (requireView().findViewById<CommonItemView>(R.id.item_contact).content.isEmpty()) {
            ToastHelper.show("请输入事故联系人姓名")
            return false
        }
        if (!requireView().findViewById<CommonItemView>(R.id.item_phone).content.checkPhoneFormat()) {
            ToastHelper.show("请输入正确的联系电话")
            return false
        }

        // getVin uppercases the VIN, so lowercase input is checked in uppercase form.
        val vin = getVin()
        if (vin.isNotEmpty() && !vin.checkVin()) {
            ToastHelper.show("请输入正确的车架号")
            return false
        }

        // Includes the province prefix, but is empty whenever the number field is empty, whatever
        // the prefix shows.
        val plateNum = getPlateNumber()
        if (plateNum.isNotEmpty() && !plateNum.checkPlatNumFormat()) {
            ToastHelper.show("请输入正确的车牌号")
            return false
        }
        return true
    }

    /**
     * Builds a fresh result from the current views. Empty texts leave their fields unset, and only
     * smsId is taken from the stored result.
     */
    fun buildAnalysisResult(): RescueClipAnalysisResult {
        val analysisResult = RescueClipAnalysisResult()
        analysisResult.smsId = this.analysisResult?.smsId
        // 赔付方
        analysisResult.source = if (requireView().findViewById<TextView>(R.id.btn_source_insurance).isSelected) {
            ClaimParty.INSURANCE_COMPANY.key
        } else {
            ClaimParty.THIRD_PARTY.key
        }
        // For the third party the company text is ignored, even though the hidden item may still
        // hold it.
        if (requireView().findViewById<TextView>(R.id.btn_source_insurance).isSelected) {
            analysisResult.insuranceCompany = requireView().findViewById<CommonItemView>(R.id.item_insurance_company).content
        }
        val pushTime = requireView().findViewById<CommonItemView>(R.id.item_push_time).content
        if (pushTime.isNotEmpty()) {
            // Turns the displayed text into a form with a T separator and a zone offset; push time
            // is optional here and is not part of notifyValidity.
            analysisResult.pushTime = convertDateFormat(pushTime, "yyyy.MM.dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssZ")
        }
        val occurTime = requireView().findViewById<CommonItemView>(R.id.item_accident_time).content
        if (occurTime.isNotEmpty()) {
            analysisResult.occurTime = convertDateFormat(occurTime, "yyyy.MM.dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssZ")
        }
        // 事故地址
        val accidentAddress = requireView().findViewById<CommonItemView>(R.id.item_accident_address).content
        if (accidentAddress.isNotEmpty()) {
            analysisResult.accidentAddress = accidentAddress
        }
        val contactPerson = requireView().findViewById<CommonItemView>(R.id.item_contact).content
        if (contactPerson.isNotEmpty()) {
            analysisResult.contactPerson = contactPerson
        }
        val contactPhone = requireView().findViewById<CommonItemView>(R.id.item_phone).content
        if (contactPhone.isNotEmpty()) {
            analysisResult.contactPhone = contactPhone
        }
        val vin = getVin()
        if (vin.isNotEmpty()) {
            analysisResult.vin = vin
        }
        // Vehicle fields come only from a pick made after the last populateForm, because
        // populateForm clears vehicle.
        vehicle?.let {
            analysisResult.vehicleModelId = it.vehicleTypeId
            analysisResult.vehicleBrand = it.vehicleBrand
            analysisResult.vehicleSerial = it.vehicleSerial
            analysisResult.vehicleModel = it.vehicleType
        }
        val plateNumber = getPlateNumber()
        if (plateNumber.isNotEmpty()) {
            analysisResult.plateNumber = plateNumber
        }
        return analysisResult
    }

    /**
     * 用解析结果回填表单
     */
    fun populateForm(result: RescueClipAnalysisResult?) {
        // Each call resets the party to insurance and overwrites every field, including with null
        // when result is null.
        this.analysisResult = result
        this.vehicle = null
        selectSourceButton(requireView().findViewById(R.id.btn_source_insurance))
        requireView().findViewById<CommonItemView>(R.id.item_insurance_company).setContentText(result?.insuranceCompany)
        requireView().findViewById<CommonItemView>(R.id.item_push_time).setContentText(result?.pushTime?.let { toDateTimeText(it) })
        requireView().findViewById<CommonItemView>(R.id.item_accident_time).setContentText(
            result?.occurTime?.let { toDateTimeText(it) }
        )
        requireView().findViewById<CommonItemView>(R.id.item_accident_address).setContentText(result?.accidentAddress)
        requireView().findViewById<CommonItemView>(R.id.item_contact).setContentText(result?.contactPerson)
        requireView().findViewById<CommonItemView>(R.id.item_phone).setContentText(result?.contactPhone)
        requireView().findViewById<CommonItemView>(R.id.item_vin).setContentText(result?.vin)

        // 车型
        requireView().findViewById<CommonItemView>(R.id.item_vehicle_type).setContentText(buildVehicleText(result))
        // A null or empty plate gives an empty prefix, and then the default prefix string is shown
        // instead.
        val plateNumber: String? = formatPlateNumber(result?.plateNumber, 0)
        // 车牌号
        requireView().findViewById<ShapeTextView>(R.id.item_plant_province).text = if (plateNumber.isNullOrEmpty()) "川A" else plateNumber
        requireView().findViewById<EditText>(R.id.plate_num).setText(formatPlateNumber(result?.plateNumber, 1))
    }

    /**
     * Pass null to stop validity notifications.
     */
    fun setResultCallback(callback: ((Boolean) -> Unit)?) {
        this.resultCallback = callback
    }

    /**
     * Uses the same required fields as isInputValid but only asks whether they are filled, with no
     * phone format check. So true here does not guarantee that isInputValid passes.
     */
    private fun notifyValidity() {
        val isValid = if (requireView().findViewById<TextView>(R.id.btn_source_insurance).isSelected) {
            requireView().findViewById<CommonItemView>(R.id.item_insurance_company).isFilled() &&
                requireView().findViewById<CommonItemView>(R.id.item_accident_time).isFilled() &&
                requireView().findViewById<CommonItemView>(R.id.item_contact).isFilled() &&
                requireView().findViewById<CommonItemView>(R.id.item_phone).isFilled()
        } else {
            requireView().findViewById<CommonItemView>(R.id.item_accident_time).isFilled() &&
                requireView().findViewById<CommonItemView>(R.id.item_contact).isFilled() &&
                requireView().findViewById<CommonItemView>(R.id.item_phone).isFilled()
        }
        resultCallback?.invoke(isValid)
    }

    /**
     * 赔付方按键，组间单选
     */
    private fun selectSourceButton(selected: TextView) {
        // Text colours are set only when a context exists, while the selected state of each button
        // changes with them. Visibility and the title below are updated either way.
        context?.let {
            sourceButtons.forEach { button ->
                if (selected == button) {
                    this.context?.let { ctx -> button.setTextColor(ctx.getColor(R.color.primary_c1)) }
                    button.isSelected = true
                } else {
                    this.context?.let { ctx -> button.setTextColor(ctx.getColor(R.color.font_g4)) }
                    button.isSelected = false
                }
            }
        }
        // Hiding the company item keeps its content, and isInputValid and buildAnalysisResult skip
        // it for the third party.
        requireView().findViewById<CommonItemView>(R.id.item_insurance_company).visibility =
            if (selected == requireView().findViewById<TextView>(R.id.btn_source_insurance)) View.VISIBLE else View.GONE
        requireView().findViewById<CommonItemView>(R.id.item_push_time).setTitleText(
            if (selected == requireView().findViewById<TextView>(R.id.btn_source_insurance))
                "保险公司推送时间"
            else
                "第三方推送时间"
        )
    }

    /**
     * Joins the prefix and the number and uppercases both; for example prefix "XY" and number
     * "b12c" give "XYB12C".
     */
    private fun getPlateNumber(): String {
        val editTextPlantNum = requireView().findViewById<EditText>(R.id.plate_num)
        return if (editTextPlantNum.text.toString().isNotEmpty()) {
            (requireView().findViewById<ShapeTextView>(R.id.item_plant_province).text.toString()
                + requireView().findViewById<EditText>(R.id.plate_num).text.toString()).uppercase()
        } else {
            ""
        }
    }

    /**
     * Not trimmed, unlike the picker path: a result with no vehicle data, or a null result, gives
     * two spaces as the item text.
     */
    private fun buildVehicleText(result: RescueClipAnalysisResult?): String {
        return "${result?.vehicleBrand ?: ""} ${result?.vehicleSerial ?: ""} ${result?.vehicleModel ?: ""}"
    }

    private fun getVin(): String {
        // 车架号
        val vin = requireView().findViewById<CommonItemView>(R.id.item_vin).content
        // Uppercases so that both checking and output use one case.
        val uppercaseVin = if (vin.isNotEmpty()) vin.uppercase() else ""
        return uppercaseVin
    }

    private fun showDatePicker(title: String, callback: (String) -> Unit){
        activity?.let {
            // 获取当前系统日期
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            // Calendar.MONTH is zero-based, hence the +1; the same month and day are used for both
            // ends of the range.
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // The selectable range runs from the same day 50 years back up to today.
            val yearStart = year - 50
            DatePickerHelper.showDatePicker(
                it, title,
                3,
                yearStart, month, day, year, month, day, calendar
            ) { date -> callback(date) }
        }
    }

    /**
     * Index 0 returns the first two characters, and any other index returns the rest, trimmed;
     * null gives "". For example "XY 1234" gives "XY" and "1234", and "X" gives "X" and "".
     */
    private fun formatPlateNumber(plateNumber: String?, index: Int): String {
        if (index == 0) {
            if(plateNumber != null) {
                return plateNumber.take(2)
            }
        } else {
            if(plateNumber != null) {
                return plateNumber.drop(2).trim()
            }
        }
        return ""
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result fills the company item, whatever its request code; if the extra is
        // missing, null is passed to setContentText.
        if (resultCode == Activity.RESULT_OK) {
            val companyName = data?.getStringExtra("KEY_OF_CALL_BACK_COMPANY")
            requireView().findViewById<CommonItemView>(R.id.item_insurance_company).setContentText(companyName)
        }
    }

}
