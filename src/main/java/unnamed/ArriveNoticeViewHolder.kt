/*
 * Binds an arrival notice's detail fields and its operation records into a supplied view, finding
 * child views by id on each call. Records are first cut to five, with a look-more button. Tapping
 * that button sets expanded and shows the full list, and later setRecords calls keep showing every
 * record. Taps on the phone icon go to a callback set through setPhoneClick, which returns the
 * holder so calls can be chained.
 */
package unnamed

import android.annotation.SuppressLint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brasaza.gaia.R
import com.brasaza.gaia.arrivenotice.adapter.NoticeOperateAdapter
import com.brasaza.gaia.arrivenotice.model.ArriveNoticeDetail
import com.brasaza.gaia.arrivenotice.model.ArriveNoticeRecords
import com.brasaza.gaia.core.widget.PhoneTxtLineView
import com.brasaza.gaia.core.widget.ShapeTextView
import com.brasaza.gaia.core.widget.SimpleTxtLineView
import unnamed.DateUtils.toDateTimeText
import unnamed.DateUtils.toDateText

class ArriveNoticeViewHolder(private val view: View) {
    /**
     * The adapter is created on first use, which happens in init when it is attached to the
     * recycler view.
     */
    private val adapter: NoticeOperateAdapter by lazy {
        NoticeOperateAdapter()
    }

    private var phoneClick: ((phone: String?) -> Unit)? = null
    private var records: ArrayList<ArriveNoticeRecords>? = null
    private var expanded: Boolean = false

    init {
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // Once tapped, expanded stays true for the rest of this holder's life.
        view.findViewById<TextView>(R.id.btn_look_more).setOnClickListener {
            expanded = true
            view.findViewById<TextView>(R.id.btn_look_more).gone()
            adapter.setNewData(records)
        }
        // The adapter shows this text when it has no records. The 16dp bottom padding is converted
        // to pixels for the current screen density.
        adapter.setEmptyView(TextView(view.context).apply {
            text = "暂无数据"
            textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.font_g5))
            setPadding(0, 0, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, view.context.resources.displayMetrics).toInt())
            gravity = Gravity.CENTER_HORIZONTAL
        })
    }

    @SuppressLint("SetTextI18n")
    fun bindDetail(detail: ArriveNoticeDetail?) {
        view.findViewById<TextView>(R.id.tv_arrive_state).text = ArriveStateStyle.getStatusText(detail?.arrivedStatus)
        view.findViewById<TextView>(R.id.tv_arrive_state).setTextColor(
            ContextCompat.getColor(
                view.context,
                ArriveStateStyle.getColorRes(detail?.arrivedStatus)
            )
        )
        // The state icon is visible only for the WILL_ARRIVED status.
        view.findViewById<ImageView>(R.id.iv_arrive_state).setVisible(detail?.arrivedStatus == ArriveState.WILL_ARRIVED.key)


        view.findViewById<TextView>(R.id.item_plate_num).text = StringUtils.valueOrFallback(detail?.plateNumber, "--")
        view.findViewById<SimpleTxtLineView>(R.id.item_vehicle_owner).apply {
            setValueLines(false)
            setContentOrDefault(detail?.name)
        }
        view.findViewById<PhoneTxtLineView>(R.id.item_phone).apply {
            setPhone(detail?.phone)
            // phoneClick is read when the icon is tapped, so a callback set after bindDetail still
            // receives the phone number.
            setRightIconClickListener {
                phoneClick?.invoke(detail?.phone)
            }
        }
        view.findViewById<SimpleTxtLineView>(R.id.item_source).setContentOrDefault(detail?.orderSource)
        view.findViewById<SimpleTxtLineView>(R.id.item_push_time).setContentOrDefault(detail?.remindTime?.toDateTimeText())
        view.findViewById<SimpleTxtLineView>(R.id.item_arrive_time).setContentOrDefault(detail?.arrivedTime?.toDateTimeText())
        view.findViewById<SimpleTxtLineView>(R.id.item_leave_time).setContentOrDefault(detail?.leaveTime?.toDateTimeText())
        // A null or empty mileage shows "--"; otherwise "km" is appended, so "1200" becomes
        // "1200km".
        view.findViewById<SimpleTxtLineView>(R.id.item_remain_mileage).setContentOrDefault(if (detail?.remainingMaintenanceMileage.isNullOrEmpty()) "--" else "${detail?.remainingMaintenanceMileage}km")
        // A null day count shows "--"; otherwise the number gets a days suffix.
        view.findViewById<SimpleTxtLineView>(R.id.item_remain_days).setContentOrDefault(if (detail?.remainingMaintenanceDays == null) "--" else "${detail.remainingMaintenanceDays}天")
        view.findViewById<SimpleTxtLineView>(R.id.item_this_time_mileage).setContentOrDefault(if (detail?.nextMaintenanceMileage.isNullOrEmpty()) "--" else "${detail?.nextMaintenanceMileage}km")
        view.findViewById<SimpleTxtLineView>(R.id.item_next_time).setContentOrDefault(detail?.nextMaintenanceDate?.toDateText())
        view.findViewById<SimpleTxtLineView>(R.id.klicen_expiration_time).setContentOrDefault(detail?.klicenInvalidDate?.toDateText())
        // The notice is shown only when klicenValidDays is below 31: a value of 30 shows it and 31
        // hides it. Its text is set either way and uses 0 when the value is null.
        view.findViewById<ShapeTextView>(R.id.tv_notice).setVisible(detail?.klicenValidDays != null && detail.klicenValidDays!! < 31)
        view.findViewById<ShapeTextView>(R.id.tv_notice).text = "${detail?.klicenValidDays ?: 0}天后到期，请保持跟进"
    }


    fun setRecords(records: ArrayList<ArriveNoticeRecords>?) {
        this.records = records
        // Example: with 8 records and expanded false, more is true, so the first 5 are shown and
        // the button is visible. With 5 records, or after expanding, all records are shown and the
        // button is hidden.
        val more = (records?.size ?: 0) > 5 && expanded.not()
        adapter.setNewData(if (more) records?.take(5) else records)
        view.findViewById<TextView>(R.id.btn_look_more).setVisible(more)
    }

    fun setPhoneClick(phoneClick: (phone: String?) -> Unit): ArriveNoticeViewHolder {
        this.phoneClick = phoneClick
        return this
    }
}
