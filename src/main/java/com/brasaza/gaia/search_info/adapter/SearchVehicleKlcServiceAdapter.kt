/*
 * Binds a KLC service list made of four row types: a section title, a hardware terminal, a subsidy
 * entry and an empty placeholder. Each branch casts the item to its own model with as?, so a
 * mismatched class yields null values instead of a crash. The subsidy icon resource is chosen by
 * VehicleDetailHelper from the service key. No row registers click handling.
 */
package com.brasaza.gaia.search_info.adapter

import android.widget.ImageView
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseMultiItemQuickAdapter
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.search_info.model.SearchVehicleKlcServiceTerminalList
import com.brasaza.gaia.search_info.model.SearchVehicleKlcServiceTitle
import com.brasaza.gaia.search_info.model.SearchVehicleSubsidy
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.entity.itemType
import unnamed.VehicleDetailHelper
import unnamed.StringUtils.dashIfBlank

/**
 * KLC 服务适配器：标题、硬件终端、补贴、空视图
 */

class SearchVehicleKlcServiceAdapter : GaiaBaseMultiItemQuickAdapter() {

    /**
     * Type 0 is the empty layout, so the list shows a placeholder simply by holding an item whose
     * itemType is 0.
     */
    init {
        // 标题
        addItemType(1, R.layout.item_search_vehicle_klc_service_title)
        // 硬件信息
        addItemType(2, R.layout.view_search_vehicle_hard_ware_item)
        // 补贴
        addItemType(3, R.layout.view_search_vehicle_subsidy_item)
        // 空
        addItemType(0, R.layout.item_search_vehicle_klc_service_empty)
    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        // Item types outside 0 to 3 match no branch and bind nothing.
        when (item?.itemType) {
           1 -> { // 标题
                val service = item as? SearchVehicleKlcServiceTitle
                helper.getView<TextView>(R.id.tv_title)?.text = service?.title
            }
            2 -> { // 硬件信息
                val terminal = item as? SearchVehicleKlcServiceTerminalList
                helper.getView<TextView>(R.id.tv_name)?.text = terminal?.model.dashIfBlank()
                helper.getView<SimpleTxtLineView>(R.id.tv_terminal_name)?.setContentOrDefault(terminal?.name)
                helper.getView<SimpleTxtLineView>(R.id.tv_company_name)?.setContentOrDefault(terminal?.manufacturerModel)
                helper.getView<SimpleTxtLineView>(R.id.tv_status)?.setContentOrDefault(terminal?.status)
            }
            3 -> { // 补贴
                val subsidy = item as? SearchVehicleSubsidy
                // The icon is picked from serviceKey, which may be null when the cast fails or the
                // key is absent.
                helper.getView<ImageView>(R.id.tv_icon)?.setImageResource(VehicleDetailHelper.getSubsidyIconRes(subsidy?.serviceKey))
                helper.getView<TextView>(R.id.tv_title).text= (subsidy?.serviceName).dashIfBlank()
            }
            // The empty layout has no data to bind.
            0 -> { // 空
            }
        }
    }

    companion object {

    }
}
