/*
 * Builds and shows the list wheel dialog and the date-time wheel dialog, each with a shared look
 * set by applyCommonStyle. showSinglePicker hands the pick to StringPickListener. showDatePicker
 * sets the date range and the first selection, then hands the pick to DateTimePickListener, which
 * formats the result. Styling must be applied before show, because each method configures the
 * dialog fully and only then calls show.
 */
package unnamed

import android.app.Activity
import android.util.TypedValue

import androidx.core.content.ContextCompat

import cn.qqtheme.framework.widget.WheelView

import com.brasaza.gaia.R

import java.util.Calendar

object DatePickerHelper {
    
    /**
     * 显示列表选择器（ListWheelDialog）
     */
    fun showSinglePicker(
        activity: Activity,
        title: CharSequence,
        data: List<String>,
        initSelectedIndex: Int,
        onPickerResult: (index: Int, text: String) -> Unit
    ) {
        val picker = ListWheelDialog(activity, data)
        applyCommonStyle(picker, title)
        
        // Divider drawn between the wheel rows: 1 thick, with ratio 0, in the shared divider
        // color.
        val lineConfig = WheelView.DividerConfig()
        lineConfig.setThick(1f)
        lineConfig.setRatio(0f)
        lineConfig.setColor(ContextCompat.getColor(activity, R.color.divider_line1))
        picker.setDividerConfig(lineConfig)
        
        // The index is passed to the dialog as it is, with no range check here.
        picker.setSelectedIndex(initSelectedIndex)
        picker.setOnPickListener(StringPickListener(onPickerResult))
        picker.show()
    }
    
    /**
     * 显示日期时间选择器（DateTimeWheelDialog）
     */
    fun showDatePicker(
        activity: Activity,
        title: CharSequence,
        initWhich: Int = 3,
        startYear: Int? = null,
        startMonth: Int? = null,
        startDay: Int? = null,
        endYear: Int? = null,
        endMonth: Int? = null,
        endDay: Int? = null,
        initDateTime: Calendar? = null,
        maxCalendar: Calendar? = null,
        onSelected: ((dateTime: String) -> Unit)? = null
    ) {
        val picker = DateTimeWheelDialog(activity, initWhich)
        applyCommonStyle(picker, title)
        picker.setUseWeight(false)
        picker.setLabelTextColor(ContextCompat.getColor(activity, R.color.font_g2))
        // Five label strings, one for each wheel column of the dialog.
        picker.setLabels("  -", "-", "    ", ":", "")
        
        // The start bound is set only when all three parts are given; otherwise the dialog keeps
        // its own default start.
        if (startYear != null && startMonth != null && startDay != null) {
            picker.setDateRangeStart(startYear, startMonth, startDay)
        }
        // An explicit end date wins, then maxCalendar, then a default. Calendar months are
        // 0-based, hence the +1. With the default, if today is in March of year Y, the end becomes
        // year Y+1, month 3, day 31, which is the maximum day of the current month.
        if (endYear != null && endMonth != null && endDay != null) {
            picker.setDateRangeEnd(endYear, endMonth, endDay)
        } else if (maxCalendar != null) {
            picker.setDateRangeEnd(maxCalendar.get(Calendar.YEAR), maxCalendar.get(Calendar.MONTH) + 1, maxCalendar.get(Calendar.DAY_OF_MONTH))
        } else {
            val today = Calendar.getInstance()
            picker.setDateRangeEnd(today.get(Calendar.YEAR) + 1, today.get(Calendar.MONTH) + 1, today.getActualMaximum(Calendar.DAY_OF_MONTH))
        }
        
        // 模式 3 带上时分，模式 -1 时分置为 0
        initDateTime?.let {
            // Only modes 3 and -1 preset a selection; any other mode ignores initDateTime and
            // keeps the dialog's default selection.
            when (initWhich) {
                3 -> picker.setSelectedItem(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH), it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE))
                -1 -> picker.setSelectedItem(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH), 0, 0)
            }
        }
        
        picker.setAutoReset(false)
        picker.setOnPickListener(DateTimePickListener(onSelected))
        picker.show()
    }
    
    /**
     * Styling shared by both dialogs. Only the height is converted from 260 dp to pixels; the
     * other sizes are passed to the dialog as raw numbers.
     */
    private fun applyCommonStyle(picker: WheelDialog, title: CharSequence) {
        val context = picker.getContext()
        picker.setTextColor(
            ContextCompat.getColor(context, R.color.font_g2),
            ContextCompat.getColor(context, R.color.font_g5)
        )
        picker.setTextSize(18)
        picker.setItemOffset(2)
        picker.setContentPadding(20, 8)
        picker.setHeight((TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 260f, context.resources.displayMetrics
        )).toInt())
        picker.setLineSpaceMultiplier(2.5f)
        
        // 取消按钮
        picker.setCancelTextSize(16)
        picker.setCancelTextColor(ContextCompat.getColor(context, R.color.font_g5))
        picker.setCancelText("取消")
        
        // 完成按钮
        picker.setSubmitTextSize(16)
        picker.setSubmitTextColor(ContextCompat.getColor(context, R.color.primary_c1))
        picker.setSubmitText("完成")
        
        // 顶部栏
        picker.setTopLineColor(ContextCompat.getColor(context, R.color.divider_line1))
        picker.setTopHeight(52)
        
        // 标题
        picker.setTitleTextSize(16)
        picker.setTitleTextColor(ContextCompat.getColor(context, R.color.font_g2))
        // The title is wrapped into a spannable through SpanUtils rather than set as the plain
        // CharSequence.
        picker.setTitleText(SpanUtils.buildSpannable(context) {
            append(title)
        })
    }
}
