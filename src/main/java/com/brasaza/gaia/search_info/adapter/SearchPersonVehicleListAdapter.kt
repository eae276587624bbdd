/*
 * Binds a customer's vehicle into a detail row and decides whether its unbind button is shown.
 * Text fields get blank fallbacks, and mileage gets a km unit only when toFixed2 yields text. The
 * unbind button needs both the item's canUnbind flag and a CustomerEdit entry in the cached
 * customer-manage buttons. Both buttons are child clicks handled by the adapter's listener.
 */
package com.brasaza.gaia.search_info.adapter

import android.annotation.SuppressLint
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.search_info.model.SearchPersonVehicleModel
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.WorkBenchMenuCache
import unnamed.StringUtils.dashIfBlank
import unnamed.setVisible
import unnamed.NumberUtils.toFixed2

class SearchPersonVehicleListAdapter :
    GaiaBaseQuickAdapter<SearchPersonVehicleModel, BaseViewHolder>(R.layout.view_search_person_detail_vehicle_item) {
    /**
     * Read from WorkBenchMenuCache on first bind and kept for this adapter's lifetime, so later
     * cache changes are not seen here.
     */
    private val menuList by lazy { WorkBenchMenuCache.getCustomerManageButtons() }

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: SearchPersonVehicleModel?) {
        if (item == null) return
        helper.addOnClickListener(R.id.btn_push_detail)
        helper.addOnClickListener(R.id.btn_un_bind_vehicle)
        helper.getView<TextView>(R.id.tv_vin)?.text =
            item.vin?.dashIfBlank()
        helper.getView<SimpleTxtLineView>(R.id.tv_plate_num)?.setContentOrDefault(item.plateNumber?.dashIfBlank())
        helper.getView<SimpleTxtLineView>(R.id.tv_vehicle_type)?.setValueLines(false)
        helper.getView<SimpleTxtLineView>(R.id.tv_vehicle_type)
            ?.setContentOrDefault(item.getVehicleTypeStr().dashIfBlank())
        // An empty or null toFixed2 result shows "--"; otherwise the same call is repeated and km
        // is appended.
        helper.getView<SimpleTxtLineView>(R.id.tv_mileage)?.setContentOrDefault(
            if(item.mileage.toFixed2().isNullOrEmpty())"--"
            else item.mileage.toFixed2()+"km"
        )
        helper.getView<SimpleTxtLineView>(R.id.tv_bind_status)
            ?.setContentOrDefault(item.cusVclBindStatus?.dashIfBlank())
        helper.getView<SimpleTxtLineView>(R.id.tv_hard_install)
            ?.setContentOrDefault(item.installStatus?.dashIfBlank())
        helper.getView<SimpleTxtLineView>(R.id.tv_channel)
            ?.setContentOrDefault(item.source?.dashIfBlank())

        // The unbind button needs the customer edit permission
        val editItem=menuList?.firstOrNull { it.name == "CustomerEdit" }
        // A null menu list or a null canUnbind also hides the button.
        val isShowBindCar=editItem!=null
        helper.getView<GaiaButton>(R.id.btn_un_bind_vehicle)?.setVisible(item.canUnbind==true && isShowBindCar)
    }
}
