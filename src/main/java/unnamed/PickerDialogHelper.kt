/*
 * Shows a non-looping list wheel dialog whose title bar is a view supplied by the caller. The
 * caller's view must contain tv_cancel and tv_sure from the pickerview library, because their
 * click listeners are attached here. Each button gets its own debounce listener with a 1000 ms
 * window. Confirm hands the selected index and text to onPickerResult.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import cn.qqtheme.framework.widget.WheelView

import com.brasaza.gaia.R

object PickerDialogHelper {
    
    /**
     * 显示字符串列表选择器，使用自定义标题栏
     */
    fun showPicker(
        activity: Activity,
        titleView: View,
        data: List<String>,
        currentIndex: Int,
        onPickerResult: (index: Int, text: String) -> Unit
    ) {
        val picker = ListWheelDialog(activity, data)
        picker.setTitleView(titleView)
        picker.setLoop(false)
        
        picker.setTextColor(
            ContextCompat.getColor(activity, R.color.font_g2),
            ContextCompat.getColor(activity, R.color.font_g5)
        )
        
        // findViewById returns null if the id is missing, and the non-null TextView type then
        // fails at this call.
        val tvCancel = titleView.findViewById<TextView>(com.jzxiang.pickerview.R.id.tv_cancel)
        var lastClickTime = 0L
        tvCancel.setOnClickListener(DebounceCancelListener(1000, lastClickTime, picker))
        
        val tvConfirm = titleView.findViewById<TextView>(com.jzxiang.pickerview.R.id.tv_sure)
        lastClickTime = 0L
        tvConfirm.setOnClickListener(
            DebounceConfirmListener(1000, lastClickTime, onPickerResult, picker)
        )
        
        val lineConfig = WheelView.DividerConfig()
        lineConfig.setThick(1f)
        lineConfig.setRatio(0f)
        lineConfig.setColor(ContextCompat.getColor(activity, R.color.divider_line1))
        picker.setDividerConfig(lineConfig)
        
        // The initial selection index is passed to the dialog without a range check.
        picker.setSelectedIndex(currentIndex)
        picker.show()
    }
}
