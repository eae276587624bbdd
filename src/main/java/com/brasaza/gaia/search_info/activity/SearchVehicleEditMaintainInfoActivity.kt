/*
 * Lets the user edit a vehicle's next maintenance date, next maintenance mileage and reminder
 * status, then submits them. Initial values come from two parcelables in the launch bundle.
 * initData fills the form and initView wires the pickers and the commit button. On commit,
 * validateInput must pass before submitMaintainInfo fills putModel and calls the view model, whose
 * vehicleMaintainUpdate state drives the progress dialog, the toasts and closing the screen.
 */
package com.brasaza.gaia.search_info.activity

import android.view.View
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.model.SearchVehicleDetailModel
import com.brasaza.gaia.search_info.model.SearchVehicleMaintainPutModel
import com.brasaza.gaia.search_info.model.SearchVehiclePersonAndMaintain
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_search_vehicle_edit_maintain_info.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.DatePickerHelper
import unnamed.ToastHelper
import unnamed.singleClick
import unnamed.VehicleDetailHelper
import unnamed.DateUtils.convertDateFormat
import unnamed.NumberUtils.roundToString

class SearchVehicleEditMaintainInfoActivity : BaseActivity() {

    private val layoutRes: Int = R.layout.activity_search_vehicle_edit_maintain_info

    /**
     * Read from the launch bundle on first access; either may be null, so every use goes through
     * safe calls.
     */
    private val maintain by lazy { bundle.getParcelable<SearchVehiclePersonAndMaintain>(KEY_OF_MAINTAIN_MODEL) }
    private val vehicle by lazy { bundle.getParcelable<SearchVehicleDetailModel>(KEY_OF_VEHICLE) }

    /**
     * One instance is reused by every submit; submitMaintainInfo sets its date, mileage and status
     * each time, so nothing from an earlier attempt carries over.
     */
    private val putModel = SearchVehicleMaintainPutModel()

    private val viewModel by viewModel<SearchInfoVM>()

    override val layoutId get() = layoutRes

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "修改保养业务信息"
            refresh()
        }
        disableRefreshLayout()
        item_next_maintain_time.singleClick {
            val now = Calendar.getInstance()
            val start = now[Calendar.YEAR]
            // The picker allows dates from today up to the same month and day fifty years later;
            // Calendar.MONTH is zero-based, hence the plus one.
            val maxYear = start + 50
            DatePickerHelper.showDatePicker(this, "下次保养时间", -1, now[Calendar.YEAR], now[Calendar.MONTH] + 1, now[Calendar.DAY_OF_MONTH], maxYear, now[Calendar.MONTH] + 1, now[Calendar.DAY_OF_MONTH]) { date ->
                item_next_maintain_time.setContentText(date?.convertDateFormat(to = "yyyy.MM.dd"))
            }
        }
        item_next_maintain_mileage.setAmountInputMode(1000000.0f)
        item_next_maintain_mileage.setInputDigits(digits = 2)
        // The status picker offers only the label that differs from the stored status; any other
        // stored value, including null, offers both labels.
        val options = when (maintain?.maintenanceInfo?.maintenanceStatus) {
            "正常提醒" -> arrayListOf("永久忽略")
            "永久忽略" -> arrayListOf("正常提醒")
            else -> arrayListOf("永久忽略", "正常提醒")
        }
        item_maintain_remind_status.setOnClickListener {
            DatePickerHelper.showSinglePicker(this, "请选择", options, 0) { _, s ->
                item_maintain_remind_status.setContentText(s)
            }
        }
        btn_commit.setOnClickListener {
            if (validateInput()) {
                submitMaintainInfo()
            }
        }
    }

    override fun initData() {
        super.initData()
        item_next_maintain_time.setContentText(maintain?.maintenanceInfo?.nextMaintenanceDate?.convertDateFormat(to = "yyyy.MM.dd") ?: "")

        // 按车辆状态决定是否显示下次保养里程
        item_next_maintain_mileage.visibility = if (VehicleDetailHelper.isInstalled(vehicle)) View.VISIBLE else View.GONE
        // Mileage is edited, checked and sent only when this installed check holds.
        if (VehicleDetailHelper.isInstalled(vehicle)) {
            item_next_maintain_mileage.setContentText(roundToString(maintain?.maintenanceInfo?.nextMaintenanceMileage, 0) ?: "")
        }

        // For the no-reminder status the field stays empty with only a hint, so validateInput
        // rejects the form until a status is picked.
        when (maintain?.maintenanceInfo?.maintenanceStatus) {
            "无提醒" -> item_maintain_remind_status.setContentHint("请选择")
            else -> {
                item_maintain_remind_status.setContentText(maintain?.maintenanceInfo?.maintenanceStatus ?: "")
            }
        }

    }

    override fun initObserver() {
        super.initObserver()
        // Loading shows the progress dialog; Loaded and LoadError both dismiss it, and only
        // success closes the screen, so after an error the user can correct and resubmit.
        observe(viewModel.vehicleMaintainUpdate) {
            if (it is LoadState.Loading) {
                showProgress()
            }
            if (it is LoadState.Loaded) {
                dismissProgress()
                ToastHelper.show("保存成功")
                finish()
            }
            if (it is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    /**
     * 校验输入
     */
    private fun validateInput(): Boolean {
        // The date is checked by converting it to the request format; a blank result stops
        // validation at the first check.
        val nextTime = item_next_maintain_time.content.convertDateFormat("yyyy.MM.dd", "yyyy-MM-dd'T'HH:mm:ssZ")
        if (nextTime.isNullOrBlank()) {
            ToastHelper.show("请选择下次保养时间")
            return false
        }

        if (VehicleDetailHelper.isInstalled(vehicle)) {
            val km = item_next_maintain_mileage.content.replace("km", "")
            if (km.isBlank()) {
                ToastHelper.show("请输入下次保养里程")
                return false
            } else {
                runCatching {
                    val kmInt = km.toIntOrNull() ?: 0  // a decimal is no positive whole number
                    // Zero, negative, decimal or non-numeric input is rejected here; a valid
                    // number must also exceed the vehicle's current mileage, a null mileage
                    // counting as 0.0. With a current mileage of 5000.0, 5000 is rejected and 5001
                    // accepted.
                    if (kmInt <= 0) {
                        ToastHelper.show("仅支持输入大于0的正整数")
                        return false
                    } else {
                        // 下次保养里程必须大于当前里程
                        if ((vehicle?.mileage ?: 0.0) >= kmInt) {
                            ToastHelper.show("下次保养里程必须大于当前里程")
                            return false
                        }
                    }
                }
            }
        }

        if (item_maintain_remind_status.content.isEmpty()) {
            ToastHelper.show("请选择保养提醒状态")
            return false
        }
        return true
    }

    /**
     * 提交保养信息
     */
    private fun submitMaintainInfo() {
        putModel.nextMaintenanceDate = item_next_maintain_time.content.convertDateFormat("yyyy.MM.dd", "yyyy-MM-dd'T'HH:mm:ssZ")
        if (VehicleDetailHelper.isInstalled(vehicle)) {
            // toInt is reached only after validateInput has accepted the same text as a positive
            // integer.
            val km = item_next_maintain_mileage.content.replace("km", "").toInt()
            putModel.nextMaintenanceMileage = km
        } else {
            putModel.nextMaintenanceMileage = null
        }
        // Maps the chosen label to the numeric code sent in the request; any other text sends
        // null.
        putModel.maintenanceStatus = when (item_maintain_remind_status.content) {
            "正常提醒" -> 2
            "永久忽略" -> 1
            else -> null
        }
        viewModel.updateVehicleMaintainInfo(vehicle?.vin, putModel)
    }

    companion object {
        const val KEY_OF_MAINTAIN_MODEL = "KEY_OF_MAINTAIN_MODEL"
        const val KEY_OF_VEHICLE = "KEY_OF_VEHICLE"
    }
}
