/*
 * Binds two kinds of rows in a vehicle detail list: type 0 shows the maintenance figures and the
 * vehicle owner, and type 1 shows one bound person. Each row is cast to its model with as?, so a
 * wrong class leaves every value null and the views fall back to their defaults. The edit and
 * unbind buttons appear only when the item's own flag and the workbench menu permission are both
 * true. That permission is looked up once per adapter instance and then reused. Button taps go to
 * the hosting screen through addOnClickListener, while dialing the owner's phone is handled here
 * directly.
 */
package com.brasaza.gaia.search_info.adapter

import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseMultiItemQuickAdapter
import com.brasaza.gaia.core.widget.GaiaButton
import com.brasaza.gaia.core.widget.PhoneTxtLineView
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import com.brasaza.gaia.search_info.model.SearchVehiclePerson
import com.brasaza.gaia.search_info.model.SearchVehiclePersonAndMaintain
import com.chad.library.adapter.base.BaseViewHolder
import unnamed.ClickableLinkSpan
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.entity.itemType
import unnamed.WorkBenchMenuCache
import unnamed.DateUtils.convertDateFormat
import unnamed.StringUtils.dashIfBlank
import unnamed.setVisible
import unnamed.DateUtils.toDateTimeText
import unnamed.NumberUtils.toFixed2

/**
 * 类描述：车辆基本信息（维护信息、车主信息）
 */
class SearchVehicleBasicInfoAdapter : GaiaBaseMultiItemQuickAdapter() {

    // 工作台菜单中包含 VehicleEdit 时才允许编辑
    private val editPermission: Boolean by lazy {
        (WorkBenchMenuCache.getVehicleManageButtons()?.find { it.name == "VehicleEdit" }) != null
    }
    
    /**
     * Maps each item type to its layout; convert must branch on the same numbers, or the row
     * inflates but nothing is bound.
     */
    init {
        // 0：维护信息和车主；1：绑定人员信息
        addItemType(0, R.layout.item_vehicle_basic_info)
        addItemType(1, R.layout.view_search_vehicle_detail_person_item)
    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        // Any type other than 0 or 1 matches no branch, so that row is left unbound.
        when (item?.itemType ?: -1) {
            0 -> {  // 车辆信息
                // Registers the edit button with the adapter's child-click listener, so the
                // hosting screen decides what editing does.
                helper.addOnClickListener(R.id.btn_edit_maintain)
                val info = (item as? SearchVehiclePersonAndMaintain)
                helper.getView<TextView>(R.id.btn_edit_maintain)?.let {
                    // The button shows only when the item allows maintenance edits and the user
                    // also has the VehicleEdit menu permission.
                    val edit = info?.canEditMaintain ?: false
                    it.setVisible(edit && canEditVehicle())
                }
                val maintenanceInfo = info?.maintenanceInfo
                // Shows "--" when the toFixed2 result is null or empty, otherwise that result
                // followed by "km".
                helper.getView<SimpleTxtLineView>(R.id.view_vehicle_next_mile_age)
                    .setContentOrDefault( if(maintenanceInfo?.nextMaintenanceMileage?.toFixed2().isNullOrEmpty()) "--" else maintenanceInfo?.nextMaintenanceMileage.toFixed2() + "km")
                // The next maintenance date is reformatted to the yyyy.MM.dd pattern before
                // display.
                helper.getView<SimpleTxtLineView>(R.id.view_vehicle_next_time)
                    .setContentOrDefault(maintenanceInfo?.nextMaintenanceDate?.convertDateFormat(to = "yyyy.MM.dd"))
                helper.getView<SimpleTxtLineView>(R.id.view_vehicle_remind_status)
                    .setContentOrDefault(maintenanceInfo?.maintenanceStatus)
                val owner = info?.vehicleOwner
                helper.getView<TextView>(R.id.view_owner_name).let {
                    // The colour and click listener are reset on every bind because rows are
                    // recycled; without this, a reused row could keep the link colour and the dial
                    // action of an earlier owner.
                    it.setTextColor(mContext.getColor(R.color.font_g2))
                    it.setOnClickListener(null)
                    val name = owner?.name
                    val phone = owner?.phone
                    // Four cases: neither value gives "--", a name alone is plain text, a phone
                    // alone makes the whole view dial, and with both only the phone part becomes a
                    // link.
                    when {
                        name.isNullOrEmpty() && phone.isNullOrEmpty() -> {
                            it.text = "--"
                        }
                        phone.isNullOrEmpty() -> {
                            it.text = name
                        }
                        name.isNullOrEmpty() -> {
                            it.text = phone
                            it.setTextColor(mContext.getColor(R.color.primary_c1))
                            it.setOnClickListener {
                                mContext?.apply {
                                    try {
                                        // ACTION_DIAL opens the dialer with the number filled in
                                        // but does not place the call. NEW_TASK lets mContext
                                        // start it even when it is not an Activity, and any
                                        // failure, such as having no dialer, is printed rather
                                        // than thrown.
                                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((owner?.phone)?:"")))
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        startActivity(intent)
                                    } catch (e: Throwable) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                        else -> {
                            "$name $phone".let { fullText ->
                                val ssb = SpannableStringBuilder()
                                ssb.append("$name ")
                                ssb.append(phone)
                                // The span starts at the name's length and ends at the text's end,
                                // so it covers the space and the phone. For example, name "Li" and
                                // phone "138" give "Li 138", and the span runs from 2 to 6.
                                ssb.setSpan(ClickableLinkSpan {
                                    mContext?.apply {
                                        try {
                                            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((owner?.phone) ?: "")))
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            startActivity(intent)
                                        } catch (e: Throwable) {
                                            e.printStackTrace()
                                        }
                                    }
                                } , name?.length?:0 , fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                // Without LinkMovementMethod the TextView would not pass taps to
                                // the clickable span.
                                it.movementMethod = LinkMovementMethod.getInstance()
                                it.text = ssb
                            }
                        }
                    }

                }
                // The owner's card number falls back to the view's default when the owner or the
                // number is missing.
                helper.getView<SimpleTxtLineView>(R.id.view_owner_card)
                    .setContentOrDefault(owner?.cardNumber)

            }
            // Row for one bound person; its push-detail and unbind buttons are handled by the
            // hosting screen.
            1 -> {   //车主信息
                val personInfo = (item as? SearchVehiclePerson)
                helper.addOnClickListener(R.id.btn_push_detail)
                helper.addOnClickListener(R.id.btn_un_bind_vehicle)
                helper.getView<TextView>(R.id.tv_name)?.apply {
                    text = personInfo?.name?.dashIfBlank()
                }
                helper.getView<PhoneTxtLineView>(R.id.tv_mobile)?.apply {
                    setPhone(personInfo?.phone?.dashIfBlank())
                    setLabelType(0)
                }
                helper.getView<SimpleTxtLineView>(R.id.tv_bind_status)?.apply {
                    setContentOrDefault(personInfo?.cusVclBindStatus?.dashIfBlank())
                }
                helper.getView<SimpleTxtLineView>(R.id.tv_source)?.apply {
                    setContentOrDefault(personInfo?.source?.dashIfBlank())
                }
                helper.getView<SimpleTxtLineView>(R.id.tv_bind_time)?.apply {
                    setContentOrDefault(personInfo?.bindTime?.toDateTimeText())

                }
                // Unbind appears only when canUnbind is exactly true (null counts as false) and
                // the edit permission holds.
                helper.getView<GaiaButton>(R.id.btn_un_bind_vehicle)?.let {
                    it.setVisible((personInfo?.canUnbind == true) && canEditVehicle())
                }
            }
        }
    }

    /**
     * Returns the lazily cached permission. The menu cache is read only on the first call, so
     * later changes to the cache do not reach this adapter instance.
     */
    private fun canEditVehicle(): Boolean {
        return editPermission
    }

    companion object

}
