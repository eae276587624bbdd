/*
 * Lets the user change a vehicle's plate number and save it through SearchInfoVM. initData copies
 * the ids and current plate from the bundle's detail model into editModel, then splits the plate
 * into the province view and the text field. The toolbar's save action runs validatePlate and then
 * submitEdit, which puts the combined plate into editModel. The observer on vehicleInfoUpdate
 * drives the progress dialog and toasts, and closes the screen once the save is loaded.
 */
package com.brasaza.gaia.search_info.activity

import android.view.View
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.platepicker.PlatePickerDialogFragment
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.search_info.model.SearchVehicleDetailModel
import com.brasaza.gaia.search_info.model.SearchVehicleInfoEditModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import kotlinx.android.synthetic.main.activity_search_vehicle_number_edit.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.StringUtils
import unnamed.ToastHelper
import unnamed.EditTextUtils.addTextChangedListener
import java.util.Locale

//车牌号编辑
class SearchVehicleNumberEditActivity : BaseActivity() {
    /**
     * Lazy, so the bundle is read on first use; if the key is absent this is null and editModel's
     * ids and plate stay null.
     */
    private val vehicleModel by lazy { bundle.getParcelable<SearchVehicleDetailModel>(KEY_OF_VEHICLE_MODEL) }

    /**
     * Shared by initData, which sets the ids, and submitEdit, which sets the final plate before
     * sending.
     */
    private val editModel = SearchVehicleInfoEditModel()

    private val viewModel: SearchInfoVM by viewModel()

    override val layoutId: Int get() {
        return R.layout.activity_search_vehicle_number_edit
    }

    override fun initView() {
        super.initView()
        toolbarConfig.apply {
            title = "修改车牌"
            rightTitle = "保存"
            rightClickAction = {
                if (validatePlate())
                    submitEdit()
            }
            refresh()
        }
        disableRefreshLayout()

        val plateNum = plate_num
        plateNum.addTextChangedListener {
            //输入为空时显示提示
            val plateHintView = plate_num_hint
            // The hint shows only while the field is empty.
            plateHintView.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }

        item_plant_province.setOnClickListener {
            PlatePickerDialogFragment.show(supportFragmentManager) { provinceName ->
                val provinceView = item_plant_province
                provinceView.text = provinceName
            }
        }
    }

    override fun initData() {
        super.initData()
        editModel.vehicleId = vehicleModel?.vehicleId
        editModel.cusVclOrgId = vehicleModel?.cusVclOrgId

        editModel.plateNumber = vehicleModel?.plateNumber
        //预填充
        if ((vehicleModel?.plateNumber?.length ?: 0) > 2) {
            plate_num.setText(
                formatPlate(vehicleModel?.plateNumber, 1)
            )
            item_plant_province.text =
                formatPlate(vehicleModel?.plateNumber, 0)
        }
    }

    /**
     * Type 0 returns the first two characters and any other type returns the rest from index 2,
     * trimmed; null gives "". The length check in initData keeps substring(2) within range.
     */
    private fun formatPlate(plateNumber: String?, type: Int): String {
        return when {
            plateNumber == null -> ""
            type == 0 -> plateNumber.take(2) ?: ""
            else -> plateNumber.substring(2).trim()
        }
    }

    override fun initObserver() {
        super.initObserver()
        observe(viewModel.vehicleInfoUpdate) { loadState ->
            if (loadState is LoadState.Loading) {
                showProgress()
            }

            // On success the screen closes; on error it stays open so the user can edit and save
            // again.
            if (loadState is LoadState.Loaded) {
                dismissProgress()
                ToastHelper.show("保存成功")
                finish()
            }
            if (loadState is LoadState.LoadError) {
                dismissProgress()
                ToastHelper.show(loadState.exception?.message)
            }
        }
    }

    private fun validatePlate(): Boolean {
        val plateNumText = plate_num
        // An empty field fails with the same toast as a malformed plate.
        if (plateNumText.text.toString().isNotEmpty()) {
            //与省份代码拼装
            val provinceCode =
                item_plant_province.text.toString()
            // Uppercasing with Locale.ROOT keeps the check independent of the device language.
            val plateNum = "$provinceCode${plateNumText.text.toString()}".toUpperCase(Locale.ROOT)
            if (plateNum.isNotEmpty() && !StringUtils.isPlateNumber(plateNum)) {
                ToastHelper.show("请输入正确的车牌号码")
                return false
            }
            return true
        }
        ToastHelper.show("请输入正确的车牌号码")
        return false
    }

    private fun submitEdit() {
        val plateNum =
            plate_num
        // Builds the same province-plus-input string that validatePlate checked, so the saved
        // value matches the validated one.
        val plateNumber =
            if (plateNum.text.toString().isNotEmpty()) {
                item_plant_province.text.toString() + plate_num.text.toString()
            } else {
                null
            }?.toUpperCase(Locale.ROOT)
        // Overwrites the plate copied in initData.
        editModel.plateNumber = plateNumber
        viewModel.updateVehicleInfo(editModel)
    }

    companion object {
        const val KEY_OF_VEHICLE_MODEL = "KEY_OF_VEHICLE_MODEL"
    }
}
