/*
 * Shows one vehicle's detail fields and lets users who have permission edit the vehicle info, the
 * plate number and the mileage. The host first inflates the view, then runs initArguments and
 * initView, and then calls showVehicle. showVehicle stores the model that the click handlers read
 * later. Each edit control appears only when the menu-cache permission and a VehicleDetailHelper
 * check both pass. A mileage edit goes from remarkDialog to viewModel.updateMileage, and its
 * result comes back through mileageUpdate; on success the host BaseActivity's initData is called.
 */
package com.brasaza.gaia.search_info.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.brasaza.gaia.R
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.core.widget.RemarkSendDialog
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.search_info.activity.SearchVehicleEditVehicleInfoActivity
import com.brasaza.gaia.search_info.activity.SearchVehicleNumberEditActivity
import com.brasaza.gaia.search_info.model.SearchVehicleDetailModel
import com.brasaza.gaia.search_info.viewmodel.SearchInfoVM
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.BaseFragment
import unnamed.KeyboardUtils
import unnamed.ToastHelper
import unnamed.VehicleDetailHelper
import unnamed.WorkBenchMenuCache
import unnamed.DateUtils.toDateText
import unnamed.NumberUtils.toFixed2

class SearchVehicleInfoFragment : BaseFragment() {

    /**
     * Computed once, on first access, from the cached menu buttons, and fixed for the fragment's
     * lifetime. It is true only when an entry named "VehicleEdit" exists; a null button list gives
     * false.
     */
    private val isEditable: Boolean by lazy {
        WorkBenchMenuCache.getVehicleManageButtons()?.run {
            firstOrNull { it.name == "VehicleEdit" } != null
        } ?: false
    }

    /**
     * Null if the fragment has no activity on first access, and then the VIN copy never reaches
     * the clipboard.
     */
    private val clipboard: ClipboardManager? by lazy {
        activity?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    }

    private val viewModel: SearchInfoVM by viewModel()

    /**
     * Created once per fragment, or null if there is no activity on first access. It accepts
     * numeric input of at most 6 characters, so mileage can be at most 999999.
     */
    private val remarkDialog by lazy {
        activity?.let {
            RemarkSendDialog(it).apply {
                setHint("请输入里程")
                setInputType(InputType.TYPE_CLASS_NUMBER)
                setMaxLength(6)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_vehicle_info, container, false)
    }

    /**
     * Set by showVehicle. The click handlers read it only when clicked, so they pass the most
     * recently bound model, or null before the first bind.
     */
    private var vehicleModel: SearchVehicleDetailModel? = null
    override fun initArguments() {
        super.initArguments()
        // Uses requireView, so this must run after onCreateView has returned the inflated layout.
        requireView().findViewById<GaiaButton>(R.id.btn_edit_vehicle)
            .setOnClickListener {
                // 编辑车辆信息
                Bundle().also { bundle ->
                    bundle.putParcelable("KEY_OF_VEHICLE_MODEL", vehicleModel)
                    // The model travels inside a nested bundle stored under "KEY_OF_PARA_BUNDLE",
                    // not as a direct extra.
                    Intent(activity, SearchVehicleEditVehicleInfoActivity::class.java).also { intent ->
                        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        activity?.startActivity(intent)
                    }
                }
            }
        // When the soft keyboard hides, the mileage dialog is dismissed with it.
        activity?.let { act ->
            KeyboardUtils.setSoftKeyBoardListener(act, downCallback = {
                remarkDialog?.dismiss()
            })
        }
    }

    override fun initView() {
        super.initView()

        // Loading shows the progress dialog, while Loaded and LoadError both dismiss it; any other
        // state is ignored.
        observe(viewModel.mileageUpdate) {
            if (it is LoadState.Loading) {
                showProgressDialog()
            }
            if (it is LoadState.Loaded) {
                dismissProgressDialog()
                ToastHelper.show("里程修改成功")
                // After success the host is asked to reload through initData, but only when it is
                // a BaseActivity.
                remarkDialog?.showKeyboard()
                (activity as? BaseActivity)?.initData()
            }
            if (it is LoadState.LoadError) {
                dismissProgressDialog()
                remarkDialog?.showKeyboard()
                ToastHelper.show(it.exception?.message)
            }
        }
    }

    /**
     * 绑定数据模型
     */
    fun showVehicle(vehicle: SearchVehicleDetailModel?) {
        // Stored before binding, so that handlers set up below see this model.
        vehicleModel = vehicle

        // Visible only when the helper judges this model editable and the user also has edit
        // permission.
        requireView().findViewById<GaiaButton>(R.id.btn_edit_vehicle)
            .isVisible = VehicleDetailHelper.isEditable(vehicle) && isEditable

        // VIN码绑定
        requireView().findViewById<SimpleTxtLineView>(R.id.view_vin)
            .setContentOrDefault(vehicle?.vin)
        requireView().findViewById<SimpleTxtLineView>(R.id.view_vin)
            .apply {
                setDescriptionSize(12.0f)
                setDescriptionColor(R.color.primary_c1)
                // Copies the VIN text currently shown; when that text is empty, nothing is copied
                // and no toast appears.
                setDescriptionClickListener {
                    if (getContent().isNotEmpty()) {
                        val clip = ClipData.newPlainText("Label", getContent())
                        clipboard?.setPrimaryClip(clip)
                        ToastHelper.show("复制成功")
                    }
                }
            }

        // 车牌号绑定
        bindPlateNumber(vehicle)

        // 车型绑定
        requireView().findViewById<SimpleTxtLineView>(R.id.view_vehicle_type).setValueLines(false)
        requireView().findViewById<SimpleTxtLineView>(R.id.view_vehicle_type)
            .setContentOrDefault(vehicle?.vehicleTypeStr)

        // 当前里程绑定
        bindMileage(vehicle)

        // 购买日期绑定
        val purchaseDate = vehicle?.purchaseDate?.toDateText()
        requireView().findViewById<SimpleTxtLineView>(R.id.view_vehicle_buy_day)
            .setContentOrDefault(purchaseDate)

        // 是否为买断模式绑定
        val isBuyOut = if (true == vehicle?.buyOut) {
            "买断模式"
        } else {
            "非买断模式"
        }
        requireView().findViewById<SimpleTxtLineView>(R.id.tv_hardware_is_buyOut)
            .setContentOrDefault(isBuyOut)
    }

    /**
     * 车牌号绑定
     */
    private fun bindPlateNumber(model: SearchVehicleDetailModel?) {
        requireView().findViewById<SimpleTxtLineView>(R.id.view_plate_num)
            .setContentOrDefault(model?.plateNumber)
        // The edit icon and its click handler are set only for plate-locked vehicles when the user
        // has permission; otherwise icon resource 0 is set.
        if (VehicleDetailHelper.isLockedWithPlate(model) && isEditable) {
            requireView().findViewById<SimpleTxtLineView>(R.id.view_plate_num)
                .setIconResource(R.mipmap.ic_edit)
            requireView().findViewById<SimpleTxtLineView>(R.id.view_plate_num)
                .setIconClickListener {
                    Bundle().also { bundle ->
                        bundle.putParcelable("KEY_OF_VEHICLE_MODEL", vehicleModel)
                        val intent = Intent(activity, SearchVehicleNumberEditActivity::class.java)
                        intent.putExtra("KEY_OF_PARA_BUNDLE", bundle)
                        activity?.startActivity(intent)
                    }
                }
        } else {
            requireView().findViewById<SimpleTxtLineView>(R.id.view_plate_num)
                .setIconResource(0)
        }
    }

    /**
     * 当前里程绑定
     */
    private fun bindMileage(model: SearchVehicleDetailModel?) {
        // If the vehicle or its mileage is null, the safe-call chain yields null and "--" is
        // shown; otherwise the formatted value gets a "km" suffix.
        requireView().findViewById<SimpleTxtLineView>(R.id.tv_current_mileage)
            .setContentOrDefault(
                if (model?.mileage?.toFixed2().isNullOrEmpty()) {
                    "--"
                } else {
                    model?.mileage.toFixed2() + "km"
                }
            )
        // Mileage is editable only for installed vehicles when the user has permission.
        if (VehicleDetailHelper.isInstalled(model) && isEditable) {
            requireView().findViewById<SimpleTxtLineView>(R.id.tv_current_mileage)
                .setIconResource(R.mipmap.ic_edit)
            requireView().findViewById<SimpleTxtLineView>(R.id.tv_current_mileage)
                .setIconClickListener {
                    remarkDialog?.show()
                }
        } else {
            requireView().findViewById<SimpleTxtLineView>(R.id.tv_current_mileage)
                .setIconResource(0)
        }
        // Replaced on every bind, so the dialog always sends using the vehicle from the latest
        // showVehicle call.
        remarkDialog?.setOnSendListener { mileage ->
            val vehicleId = model?.vehicleId
            // A null or blank id stops the request before anything is sent.
            if (vehicleId.isNullOrBlank()) {
                ToastHelper.show("车辆id不能为空")
                return@setOnSendListener
            }
            // Inputs such as "0" or "000" parse to 0.0 and are rejected.
            if (mileage.toDouble() == 0.0) {
                ToastHelper.show("请输入正确的里程")
                return@setOnSendListener
            }
            // The result comes back through mileageUpdate, which initView observes.
            viewModel.updateMileage(vehicleId, mileage)
        }
    }

}
