/*
 * Binds a two-level schedule list in which type 0 rows are DaySchedule periods showing a time
 * range and a booked/total count, and type 1 rows are DayScheduleChild bookings showing project,
 * plate, contact and phone. Tapping a period row expands or collapses its child rows through the
 * base adapter. setNewData always hands the base class a fresh list, and if that list would be
 * empty it holds one placeholder DaySchedule flagged empty, whose row convert then hides.
 */
package com.brasaza.gaia.appointment.adapter

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.model.DaySchedule
import com.brasaza.gaia.appointment.model.DayScheduleChild
import com.brasaza.gaia.core.adapter.GaiaBaseMultiItemQuickAdapter
import com.brasaza.gaia.core.widget.ShapeTextView
import unnamed.AnalyticsTracker
import unnamed.DateUtils

/**
 * Item types 0 and 1 must match the values DaySchedule and DayScheduleChild report, because
 * convert casts by view type.
 */
class ScheduleAdapter : GaiaBaseMultiItemQuickAdapter() {
    init {
        addItemType(0, R.layout.item_schedule_close)
        addItemType(1, R.layout.item_schedule_expand)
    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
        when (helper.itemViewType) {
            0 -> {
                val b = item as DaySchedule
                // The placeholder row from setNewData is bound here and made GONE, so the list
                // keeps one item but shows nothing.
                helper.itemView.visibility = if (!b.isEmpty) View.VISIBLE else View.GONE
                helper.itemView.setOnClickListener {
                    AnalyticsTracker.track("appoint_schedule","app_order_table_page","app_click_period_of_time")
                    if (!b.hasSubItem()) return@setOnClickListener
                    // The position is read when the click happens, not at bind time, because
                    // expanding another group shifts positions after this row was bound.
                    val position = helper.adapterPosition
                    if (b.isExpanded) collapse(position)
                    else expand(position)
                }
                // The arrow is hidden for periods with no sub items, since their click does
                // nothing beyond tracking.
                helper.getView<ImageView>(R.id.iv_arrow).apply {
                    setImageResource(
                        if (b.isExpanded) R.mipmap.ic_schedule_arrow_down
                        else R.mipmap.ic_schedule_arrow_up
                    )
                    visibility = if (b.hasSubItem()) View.VISIBLE else View.GONE
                }
                // Both ends are reformatted to HH:mm, and a null end becomes an empty string, so a
                // missing endTime shows as "HH:mm~". The count treats a null bookingCount as 0:
                // with allCount 5 this gives "(0/5)".
                helper.setText(R.id.tv_time, "${b.beginTime?.let {
                    DateUtils.convertDateFormat(it,"yyyy-MM-dd'T'HH:mm:ssZ","HH:mm")
                } ?: ""}~${b.endTime?.let {
                    DateUtils.convertDateFormat(it,"yyyy-MM-dd'T'HH:mm:ssZ","HH:mm")
                } ?: ""}")
                    .setText(R.id.tv_count, "(${b.bookingCount ?: 0}/${b.allCount})")
            }
            1 -> {
                val b = item as DayScheduleChild
                helper.setText(R.id.tv_type, b.project ?: "")
                    .setText(R.id.tv_car_plate, b.plateNumber)
                    .setText(R.id.tv_contact, b.name.toString())
                    .setText(R.id.tv_phone, b.phone.toString())
                val carPlate = helper.getView<TextView>(R.id.tv_car_plate)
                carPlate.visibility = if (b.plateNumber.isNullOrEmpty()) View.GONE else View.VISIBLE
                // Text widths are measured in pixels with each view's own paint, and a null
                // project or phone counts as width 0.
                val type = helper.getView<TextView>(R.id.tv_type).paint.measureText(b.project ?: "").toInt()
                val phone = helper.getView<TextView>(R.id.tv_phone).paint.measureText(b.phone ?: "").toInt()
                // fixed space kept free beside the contact, wider when the plate is shown
                val margin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    if (b.plateNumber.isNullOrEmpty()) 70f else 145f,
                    mContext.resources.displayMetrics
                ).toInt()
                val contact = helper.getView<TextView>(R.id.tv_contact)

                // The contact gets whatever screen width the type, phone and margin leave. For
                // example, a 1080px screen with type 100px, phone 200px and a 70dp margin at
                // density 3 (210px) gives 1080 − 300 − 210 = 570px.
                contact.maxWidth = (mContext
                    .getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.width -
                        (type + phone) - margin
                // The dot uses primary_c1 only when the project equals that exact literal, and
                // orange_3 for every other value, including null.
                helper.getView<ShapeTextView>(R.id.tv_dot).setShapeSolidColor(
                    ContextCompat.getColor(
                        mContext,
                        if (b.project == "保养") R.color.primary_c1
                        else R.color.orange_3
                    )
                )
            }
        }
    }

    /**
     * Null data is treated as empty, and the incoming items are copied into a new ArrayList rather
     * than handed over directly.
     */
    override fun setNewData(data: MutableList<MultiItemEntity>?) {
        // an empty list still gets one placeholder item
        super.setNewData(ArrayList<MultiItemEntity>().also {
            it.addAll(data ?: arrayListOf())
            if (it.isEmpty())
                it.add(DaySchedule(isEmpty = true))
        })
    }
}
