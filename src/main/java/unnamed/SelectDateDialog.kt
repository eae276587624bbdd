/*
 * Bottom-sheet dialog for picking either one date-time (Radio) or a start/end pair (Multiple) on
 * five wheels: year, month, day, hour and minute. setupContent starts the picker at the current
 * moment, fills both labels with that value and wires the listeners. Every wheel change goes
 * through updateSelectedText, which rewrites the label named by the shared target field; tapping a
 * start or end label switches target and swaps the highlight colours. On confirm, Multiple mode
 * converts both label texts from displayPattern to pattern and passes them to callback only if
 * start is not after end, while Radio mode formats the wheels directly.
 */
package unnamed

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.jzxiang.pickerview.wheel.WheelView
import com.jzxiang.pickerview.wheel.OnWheelChangedListener
import com.brasaza.gaia.R
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone

class SelectDateDialog(
    modeP: SelectMode = SelectMode.Multiple
) : ArriveNoticeBottomSheet() {

    /**
     * Copied from the constructor argument and read when setting up, confirming and updating;
     * applyModeVisibility runs only in setupContent, so changing mode later does not re-hide or
     * re-show the fields.
     */
    private var mode: SelectMode = modeP

    enum class SelectMode {
        Multiple, // 选择了开始日期与结束日期
        Radio // 选择了一个日期
    }

    private enum class PickerTarget {
        START,
        END
    }
    /**
     * Says which label wheel changes write into; it starts at START, so until the end label is
     * tapped, moving a wheel edits the start value.
     */
    private var target: PickerTarget = PickerTarget.START

    private var title: String? = null
    /**
     * Format of the values handed to callback, with seconds and a numeric zone offset; seconds
     * always come out as 00 because formatDate clears the Calendar before setting fields.
     */
    val pattern = "yyyy-MM-dd'T'HH:mm:ssZ"
    /**
     * Fixed-width, zero-padded, minute-precision text shown in the labels; the fixed width is what
     * lets updateSelectedText compare two labels as plain strings.
     */
    private val displayPattern = "yyyy.MM.dd HH:mm"

    /**
     * 确认回调 (startDate,endDate),Radio 模式回调值为 (startDate,"")
     */
    var callback: ((String, String) -> Unit)? = null

    /**
     * Only read in setupContent, so it must be set before the dialog's view is built to show up.
     */
    fun setTitle(title: String?) {
        this.title = title
    }

    @SuppressLint("SetTextI18n")
    override fun setupContent(savedInstanceState: Bundle?) {
        val pickerConfig = PickerConfig()
        // 格式为 GMT+8 的 Calendar 实例
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"))
        val timestamp = calendar.timeInMillis // 获取当前系统时间的时间戳（毫秒）
        // The same moment is passed as minTimestamp on the next line, so the configured lower
        // bound is the time the dialog was set up.
        pickerConfig.currentTimestamp = PickerTimestamp(timestamp)
        pickerConfig.minTimestamp = pickerConfig.currentTimestamp
        context?.let {
            pickerConfig.themeColor = ContextCompat.getColor(it, R.color.blue_2)
        }
        // Needs the inflated root view, and so do the findViewCached calls below: without a view
        // they return null and the non-null casts throw.
        val pickerModel = DatePickerModel(view, pickerConfig)
        // Runs before the labels are filled so that Radio mode hides the start/end fields and the
        // error tip from the first frame.
        applyModeVisibility()
        (findViewCached(R.id.tv_title) as TextView).text = title
        (findViewCached(R.id.tv_start_date) as TextView).text = formatDate(pickerModel.selectedYear(), pickerModel.selectedMonth(), pickerModel.selectedDay(), pickerModel.selectedHour(), pickerModel.selectedMinute(),displayPattern)
        (findViewCached(R.id.tv_end_date) as TextView).text = formatDate(pickerModel.selectedYear(), pickerModel.selectedMonth(), pickerModel.selectedDay(), pickerModel.selectedHour(), pickerModel.selectedMinute(),displayPattern)
        (findViewCached(R.id.tv_cancel) as TextView).setOnClickListener(object : View.OnClickListener {
            private var lastClick = 0L;

            override fun onClick(v: View?) {
                // Debounce: a tap within 1000 ms of the last accepted tap is ignored, so a double
                // tap cannot dismiss twice.
                if (System.currentTimeMillis() - lastClick > 1000) {
                    lastClick = System.currentTimeMillis();
                    dismiss()
                }
            }
        })
        (findViewCached(R.id.tv_sure) as TextView).setOnClickListener(object : View.OnClickListener {
            private var lastClick = 0L;

            override fun onClick(v: View?) {
                // Same 1000 ms debounce, which also keeps a double tap from invoking callback
                // twice.
                if (System.currentTimeMillis() - lastClick > 1000) {
                    lastClick = System.currentTimeMillis();
                    when (mode) {
                        SelectMode.Multiple -> {
                            val startDate = DateUtils.convertDateFormat(((findViewCached(R.id.tv_start_date) as TextView).text as String).toString(), displayPattern, pattern) ?: ""
                            val endDate = DateUtils.convertDateFormat(((findViewCached(R.id.tv_end_date) as TextView).text as String).toString(), displayPattern, pattern) ?: ""
                            // Both strings come from the same pattern and zone offset, so a string
                            // comparison follows time order; equal start and end is accepted.
                            if (startDate > endDate) {
                                ToastHelper.show("结束时间必须大于开始时间")
                            } else {
                                callback?.invoke(startDate, endDate)
                                dismiss()
                            }
                        }
                        SelectMode.Radio -> {
                            // Radio reads the wheels directly instead of a label and sends an
                            // empty second value, as the callback's KDoc describes.
                            callback?.invoke(formatDate(pickerModel.selectedYear(), pickerModel.selectedMonth(), pickerModel.selectedDay(), pickerModel.selectedHour(), pickerModel.selectedMinute(),pattern)?:"","")
                            dismiss()
                        }
                    }
                }
            }
        })
        (findViewCached(R.id.year) as WheelView).addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(view: WheelView?, oldValue: Int, newValue: Int) {
                updateSelectedText(pickerModel)
            }
        })
        (findViewCached(R.id.month) as WheelView).addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(view: WheelView?, oldValue: Int, newValue: Int) {
                updateSelectedText(pickerModel)
            }
        })
        (findViewCached(R.id.day) as WheelView).addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(view: WheelView?, oldValue: Int, newValue: Int) {
                updateSelectedText(pickerModel)
            }
        })
        (findViewCached(R.id.hour) as WheelView).addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(view: WheelView?, oldValue: Int, newValue: Int) {
                updateSelectedText(pickerModel)
            }
        })
        (findViewCached(R.id.minute) as WheelView).addChangingListener(object : OnWheelChangedListener {
            override fun onChanged(view: WheelView?, oldValue: Int, newValue: Int) {
                updateSelectedText(pickerModel)
            }
        })

        listOf(findViewCached(R.id.tv_start_date) as TextView?,findViewCached(R.id.tv_name_of_start_date) as TextView?).forEach { view ->
            view?.setOnClickListener(object : View.OnClickListener{
                private var lastClick = 0L;
                override fun onClick(v: View?) {
                    // A negative difference is also accepted, so a device clock moved backwards
                    // does not block the tap until it catches up.
                    if (System.currentTimeMillis() - lastClick > 1000||System.currentTimeMillis() - lastClick < 0) {
                        lastClick = System.currentTimeMillis();
                        // Only changes where future wheel changes go; the wheels themselves are
                        // not moved to the chosen label's value.
                        target = PickerTarget.START
                        (findViewCached(R.id.tv_start_date) as TextView).setTextColor(ContextCompat.getColor(v!!.context,R.color.font_g1))
                        (findViewCached(R.id.tv_name_of_start_date) as TextView).setTextColor(ContextCompat.getColor(v.context,R.color.font_g1))
                        (findViewCached(R.id.tv_end_date) as TextView).setTextColor(ContextCompat.getColor(v.context,R.color.font_g5))
                        (findViewCached(R.id.tv_name_of_end_date) as TextView).setTextColor(ContextCompat.getColor(v.context,R.color.font_g5))
                    }
                }
            })
        }

        listOf(findViewCached(R.id.tv_end_date) as TextView?,findViewCached(R.id.tv_name_of_end_date) as TextView?).forEach { view ->
            view?.setOnClickListener(object : View.OnClickListener{
                private var lastClick = 0L;
                override fun onClick(v: View?) {
                    if (System.currentTimeMillis() - lastClick > 1000||System.currentTimeMillis() - lastClick < 0) {
                        lastClick = System.currentTimeMillis();
                        // Mirror of the start handler: later wheel changes now rewrite
                        // tv_end_date, and the end label is shown in the highlight colour.
                        target = PickerTarget.END
                        (findViewCached(R.id.tv_start_date) as TextView).setTextColor(ContextCompat.getColor(v!!.context,R.color.font_g5))
                        (findViewCached(R.id.tv_name_of_start_date) as TextView).setTextColor(ContextCompat.getColor(v.context,R.color.font_g5))
                        (findViewCached(R.id.tv_end_date) as TextView).setTextColor(ContextCompat.getColor(v.context,R.color.font_g1))
                        (findViewCached(R.id.tv_name_of_end_date) as TextView).setTextColor(ContextCompat.getColor(v.context,R.color.font_g1))
                    }
                }
            })
        }

    }


    //格式化为字符串
    private fun formatDate(year: Int, month: Int, day: Int, hour: Int, minute: Int,pattern:String): String? {
        // Uses the device's default zone, unlike the GMT+8 calendar in setupContent; clear()
        // zeroes seconds and milliseconds so only the five given fields shape the result.
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month - 1) // Calendar.MONTH是从0开始计数的，所以要-1
        calendar.set(Calendar.DAY_OF_MONTH, day)
        // HOUR_OF_DAY takes 0–23, so hour 8 with minute 5 formats as "08:05" in displayPattern.
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        val date = calendar.time
        return DateUtils.formatDate(date, pattern)
    }


    /**
     * 更新选择时间
     */
    @SuppressLint("SetTextI18n")
    private fun updateSelectedText(pickerModel: DatePickerModel) {
        // Only the label chosen by target is rewritten, so the other label keeps whatever it last
        // showed.
        when (target) {
            PickerTarget.START -> {
                (findViewCached(R.id.tv_start_date) as TextView?)?.text = formatDate(pickerModel.selectedYear(), pickerModel.selectedMonth(), pickerModel.selectedDay(), pickerModel.selectedHour(), pickerModel.selectedMinute(),displayPattern)
            }
            PickerTarget.END -> {
                (findViewCached(R.id.tv_end_date) as TextView?)?.text = formatDate(pickerModel.selectedYear(), pickerModel.selectedMonth(), pickerModel.selectedDay(), pickerModel.selectedHour(), pickerModel.selectedMinute(),displayPattern)
            }
        }
        when (mode) {
            SelectMode.Multiple -> {
                (findViewCached(R.id.tv_error_tip) as TextView).visibility =
                    if (((findViewCached(R.id.tv_start_date) as TextView?)?.text.toString() > (findViewCached(R.id.tv_end_date) as TextView?)?.text.toString())) View.VISIBLE else View.GONE
            }
            SelectMode.Radio -> {
                (findViewCached(R.id.tv_error_tip) as TextView).visibility = View.GONE
            }
        }
    }


    /**
     * Radio also hides tv_error_tip, and updateSelectedText keeps it hidden in that mode.
     */
    private fun applyModeVisibility() {
        when (mode) {
            SelectMode.Multiple -> {
                (findViewCached(R.id.tv_name_of_start_date) as TextView).visibility = View.VISIBLE
                (findViewCached(R.id.tv_name_of_end_date) as TextView).visibility = View.VISIBLE
                (findViewCached(R.id.tv_start_date) as TextView).visibility = View.VISIBLE
                (findViewCached(R.id.tv_end_date) as TextView).visibility = View.VISIBLE
            }
            SelectMode.Radio -> {
                (findViewCached(R.id.tv_name_of_start_date) as TextView).visibility = View.GONE
                (findViewCached(R.id.tv_name_of_end_date) as TextView).visibility = View.GONE
                (findViewCached(R.id.tv_start_date) as TextView).visibility = View.GONE
                (findViewCached(R.id.tv_end_date) as TextView).visibility = View.GONE
                (findViewCached(R.id.tv_error_tip) as TextView).visibility = View.GONE
            }
        }
    }


    override val layoutRes: Int get() {
        return R.layout.dialog_select_date
    }


    /**
     * The tag is the class name, so every instance shown this way uses the same tag.
     */
    fun showDialog(manager: FragmentManager) {
        show(manager,this::class.java.name)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed view tree; clearing them makes the next lookup
        // query the new view instead of returning stale instances.
        clearViewCache()
    }

    private var viewCache: HashMap<Int, View?>? = null
    fun findViewCached(id: Int): View? {
        // The map is created lazily on the first lookup and kept for later calls.
        val cache = viewCache ?: HashMap<Int, View?>().also {
            viewCache = it
        }

        // A stored null counts as a miss, so an id that was not found is looked up again on every
        // call.
        var targetView = cache[id]
        if (targetView == null) {
            // Before a view exists or after it is gone, nothing is cached and null is returned.
            val view = getView()?: return null
            targetView= view.findViewById(id)
            cache[id] = targetView
        }

        return targetView
    }

    fun clearViewCache() {
        viewCache?.clear()
    }
}
