/*
 * Runs an appointment calendar screen: a month calendar from the com.haibin calendarview library
 * sits above a list of one day's bookings grouped by time slot. Choosing a day stores it in
 * selectedCalendar and asks ScheduleVM for that day, and changing month asks for the month's
 * markers. The observers on dayState and monthState then fill the list and header or the
 * calendar's scheme dots. Pull-to-refresh, the adapter's retry, errorRefresh and the shared
 * scheduleRefresh event all go through reloadData. The expanded flag and the header padding are
 * shared by the calendar's view-change listener and its touch listener, which keep the header and
 * refresh gesture in step with the calendar.
 */
package com.brasaza.gaia.appointment.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.adapter.ScheduleAdapter
import com.brasaza.gaia.appointment.model.DayScheduleChild
import com.brasaza.gaia.appointment.model.MonthSchedule
import com.brasaza.gaia.appointment.model.ScheduleDetail
import com.brasaza.gaia.appointment.viewmodel.ScheduleVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.net.LoadState
import kotlinx.android.synthetic.main.activity_schedule.*
import kotlin.math.abs
import unnamed.AnalyticsTracker
import unnamed.CalendarUtils
import unnamed.DateUtils
import unnamed.LongLiveDataHolder
import unnamed.ToastHelper
import com.chad.library.adapter.base.entity.MultiItemEntity
import unnamed.getViewModel

class ScheduleActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_schedule
    override val needToolbar: Boolean = false
    override val isImmersion: Boolean = true

    private val viewModel: ScheduleVM by lazy { getViewModel(clazz = ScheduleVM::class) }
    private val adapter: ScheduleAdapter by lazy { ScheduleAdapter() }
    /**
     * Inflated without a parent and hidden until the first day result or error arrives, so no
     * stale header shows during loading.
     */
    private val headView: View by lazy {
        LayoutInflater.from(this)
            .inflate(R.layout.view_schedule_list_header, null)
            .apply {
                visibility = View.GONE
            }
    }

    /**
     * Today's date, compared with each marked day in buildSchemeMap; selectedCalendar starts equal
     * to it.
     */
    private val currentCalendar: Calendar by lazy { CalendarUtils.today() }
    private var selectedCalendar: Calendar = currentCalendar
    /**
     * True while the calendar is in month view, as last reported by the view-change listener; read
     * on touch release to restore padding and the refresh switch.
     */
    private var expanded = true

    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()
        AnalyticsTracker.track("appoint_schedule", "app_order_table_page", "app_exposure")

        adapter.setEmptyHeight(320.dp)
        adapter.setRetryCallback {
            reloadData()
        }

        disableRefreshLayout()
        refresh_layout.setProgressViewOffset(false, 54.dp, 100.dp)
        setupListeners()
        refresh_layout.setOnRefreshListener {
            reloadData()
        }
        adapter.addHeaderView(headView)

        recycler_view.adapter = adapter
        // Only DayScheduleChild rows open details; a time-slot group row does nothing, and a null
        // orderId is passed as 0.
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.data[position]
            if (item is DayScheduleChild) {
                launch<AppointmentDetailActivity>(bundle =
                    Bundle().apply {
                        putInt("KEY_OF_INTENT_ID", item.orderId ?: 0)
                    }
                )
            }
        }

        calendar_title.findViewById<TextView>(R.id.tv_date_title).text =
            "${calendarView.curYear}年${calendarView.curMonth}月"

        // The calendar is expanded before paging, so the arrows always page the full month view.
        calendar_title.findViewById<ImageView>(R.id.iv_pre).setOnClickListener {
            AnalyticsTracker.track("appoint_schedule", "app_order_table_page", "app_click_calendar")
            calendarLayout.expand()
            calendarView.scrollToPre(true)
        }
        calendar_title.findViewById<ImageView>(R.id.iv_next).setOnClickListener {
            AnalyticsTracker.track("appoint_schedule", "app_order_table_page", "app_click_calendar")
            calendarLayout.expand()
            calendarView.scrollToNext(true)
        }

        calendarView.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            override fun onCalendarOutOfRange(calendar: Calendar?) {}

            // isClick is not checked, so selections made by code, such as the delayed
            // scrollToCalendar below, also update the title and load a day.
            override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
                AnalyticsTracker.track("appoint_schedule", "app_order_table_page", "app_click_calendar")
                calendar_title.findViewById<TextView>(R.id.tv_date_title).text =
                    "${calendar.year}年${calendar.month}月"
                // Must be set before loadDaySchedule, which builds its request date from
                // selectedCalendar.
                selectedCalendar = calendar
                loadDaySchedule()
            }
        })


        // Loads markers for the month now shown, which can differ from the month of
        // selectedCalendar.
        calendarView.setOnMonthChangeListener { year, month ->
            AnalyticsTracker.track("appoint_schedule", "app_order_table_page", "app_click_calendar")
            viewModel.getMonthSchedule("$year", "$month")
        }

        // Ignores repeated taps within one second
        var lastClickTime = 0L
        iv_back.setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime > 1000L) {
                lastClickTime = System.currentTimeMillis()
                onBackPressed()
            }
        }

        tv_add_appoint.setOnClickListener {
            AnalyticsTracker.track("appoint_schedule", "add_new_appoint", "add_new_appoint")

            launch<AddAppointmentActivity>()
        }

        // Selecting today after 100 ms fires onCalendarSelect, which makes the first day request;
        // initData only loads the month.
        Handler().postDelayed({
            calendarView.scrollToCalendar(calendarView.curYear, calendarView.curMonth, calendarView.curDay, false, true)
        }, 100)
    }

    private fun setupListeners() {
        // Refresh stays off until the calendar reports it is in month view.
        refresh_layout.isEnabled = false
        calendarView.setOnViewChangeListener {
            refresh_layout.isEnabled = it
            expanded = it

            // In week view the list moves up 20dp and the header gains 20dp of top padding, so its
            // content keeps its place on screen.
            val pxParams: LinearLayout.LayoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            pxParams.setMargins(0, if (it) 0 else -20.dp, 0, 0)
            recycler_view.layoutParams = pxParams

            headView.findViewById<ConstraintLayout>(R.id.cons_root).setPadding(0, if (it) 0 else 20.dp, 0, 0)
        }
        // Both values are shared across touch events; the first ACTION_MOVE records the start
        // point because ACTION_DOWN is not handled.
        var isFirst = true
        var startY = 0f
        // While dragging the calendar upward, the header's top padding follows the drag up to 20dp
        calendarLayout.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    if (isFirst) {
                        startY = event.y
                        isFirst = false
                    }

                    // Only an upward drag changes the padding: a 35dp drag is capped at 20dp,
                    // while an 8dp drag gives 8dp.
                    if (event.y - startY < 0) {
                        val diff = abs(event.y - startY).toInt()
                        val finalDiff = if (diff > 20.dp) 20.dp else diff
                        headView.findViewById<ConstraintLayout>(R.id.cons_root)
                            .setPadding(0, finalDiff, 0, 0)
                    }
                    // Refresh stays off for the whole drag so pulling the calendar does not also
                    // start a refresh.
                    refresh_layout.isEnabled = false
                }

                MotionEvent.ACTION_UP -> {
                    // After a downward or zero net drag the padding returns to the value for the
                    // current mode; after an upward drag it stays as dragged until the view-change
                    // listener sets it.
                    if (event.y - startY >= 0) {
                        headView.findViewById<ConstraintLayout>(R.id.cons_root)
                            .setPadding(0, if (expanded) 0 else 20.dp, 0, 0)
                    }
                    refresh_layout.isEnabled = expanded
                    // Reset so the next gesture records a fresh start point.
                    isFirst = true
                    startY = 0f
                }
            }
            // Returning false leaves the drag to the calendar layout itself.
            false
        }

    }

    private fun reloadData() {
        loadMonthSchemes()
        loadDaySchedule()
    }

    private fun loadDaySchedule() {
        // The old day's rows are cleared before the request; the cast chooses the list overload of
        // setNewData.
        adapter.setNewData(null as List<MultiItemEntity>?)
        // Uses the calendar's string form; if that cannot be converted, no request is made and the
        // list stays empty.
        DateUtils.numberToIso8601("$selectedCalendar")?.let {
            viewModel.getDaySchedule(it)
        }
    }

    override fun initData() {
        loadMonthSchemes()
    }

    override fun errorRefresh() {
        reloadData()
    }

    private fun loadMonthSchemes() {
        viewModel.getMonthSchedule("${selectedCalendar.year}", "${selectedCalendar.month}")
    }

    override fun initObserver() {
        super.initObserver()
        // Loading also stops the pull spinner, so only the progress dialog shows.
        observe(viewModel.dayState) { state ->

            if (state is LoadState.Loading) {
                refresh_layout.isRefreshing = false
                headView.visibility = View.GONE
                showProgress()
            }

            if (state is LoadState.Loaded) {
                dismissProgress()
                headView.visibility = View.VISIBLE
                bindHeader(state.data())
                // Each slot's orders are attached as its sub-items before it is added, and
                // expandAll then opens every slot so its orders appear under it.
                state.data<ScheduleDetail>()?.let {
                    val datas = arrayListOf<MultiItemEntity>()
                    it.timeList?.forEach { daySchedule ->
                        daySchedule.orderList?.forEach { subItem ->
                            daySchedule.addSubItem(subItem)
                        }
                        datas.add(daySchedule)
                    }
                    adapter.setNewData(datas)
                    adapter.expandAll()
                }

            }

            if (state is LoadState.LoadError) {
                ToastHelper.show(state.exception?.message)
                dismissProgress()
                // The header is still shown on error, filled with zero counts by bindHeader(null).
                headView.visibility = View.VISIBLE

                adapter.setNewData(null as List<MultiItemEntity>?)
                bindHeader(null)
            }
        }

        observe(viewModel.monthState) { state ->
            if (state is LoadState.Loading) {
                refresh_layout.isRefreshing = false
            }

            if (state is LoadState.Loaded) {
                state.data<List<MonthSchedule>>()?.let {
                    // The scheme map from the response replaces the calendar's current markers.
                    calendarView.setSchemeDate(buildSchemeMap(it))
                }
            }

            if (state is LoadState.LoadError) {
                ToastHelper.show(state.exception?.message)
            }
        }

        // Lets other screens, such as one that adds or changes an appointment, ask this screen to
        // reload both month and day.
        LongLiveDataHolder.scheduleRefresh.observeEvent {
            reloadData()
        }

    }


    @SuppressLint("SetTextI18n")
    private fun bindHeader(scheduleDetail: ScheduleDetail?) {
        headView.findViewById<TextView>(R.id.tv_date).text = "${selectedCalendar.month}月${selectedCalendar.day}日"

        if ((scheduleDetail?.surplusCount ?: 0) > 0) {
            headView.findViewById<TextView>(R.id.tv_state).text = "可预约"
            headView.findViewById<TextView>(R.id.tv_state).setTextColor(ContextCompat.getColor(headView.context, R.color.primary_c1))
        } else {
            headView.findViewById<TextView>(R.id.tv_state).text = "已约满"
            headView.findViewById<TextView>(R.id.tv_state).setTextColor(ContextCompat.getColor(headView.context, R.color.red_2))
        }
        if ((scheduleDetail?.allCount ?: 0) == 0) {
            headView.findViewById<TextView>(R.id.tv_state).text = "暂无预约"
            headView.findViewById<TextView>(R.id.tv_state).setTextColor(ContextCompat.getColor(headView.context, R.color.font_g4))
        }
        headView.findViewById<TextView>(R.id.tv_des).text =
            "可预约总数${scheduleDetail?.allCount ?: 0}人  已预约${scheduleDetail?.bookingCount ?: 0}人  还能预约${scheduleDetail?.surplusCount ?: 0}人"
    }

    /**
     * Only active days are marked, and days are keyed by the calendar's string form, so two
     * entries for the same day keep the later one.
     */
    private fun buildSchemeMap(schedules: List<MonthSchedule>?): HashMap<String, Calendar> {
        val map = hashMapOf<String, Calendar>()
        schedules?.filter { item -> item.active == 1 }?.forEach { schedule ->
            val date = schedule.currentDate?.let { DateUtils.parseDate(it, "yyyy-MM-dd'T'HH:mm:ssZ") }
            if (date != null) {
                val calendar = CalendarUtils.toViewCalendarFromDate(date)
                var schemeColor: Int = if ("$calendar" < "$currentCalendar") {
                    getColor(R.color.blue_2)
                } else {
                    if ((schedule.allCount ?: 0) > 0) {
                        if ((schedule.surplusCount ?: -1) == 0) getColor(R.color.red_2) else getColor(R.color.blue_2)
                    } else getColor(R.color.blue_2)
                }
                calendar.schemeColor = schemeColor

                // Days before today, compared by string form, get a faint color and a marker only
                // if they have bookings. Today and later days are always marked: red when there
                // are places in total but none left, blue otherwise.
                if ("$calendar" < "$currentCalendar") {
                    schemeColor = getColor(R.color.font_white_pct_10)
                    calendar.schemeColor = schemeColor
                    if ((schedule.bookingCount ?: 0) > 0) {
                        calendar.addScheme(Calendar.Scheme())
                        map["$calendar"] = calendar
                    }

                } else {
                    schemeColor = if ((schedule.allCount ?: 0) > 0) {
                        // A missing surplusCount becomes -1, so the day is not shown as full.
                        if ((schedule.surplusCount ?: -1) == 0) getColor(R.color.red_2) else getColor(R.color.blue_2)
                    } else getColor(R.color.blue_2)
                    calendar.schemeColor = schemeColor
                    calendar.addScheme(Calendar.Scheme())
                    map["$calendar"] = calendar
                }
            }
        }
        return map
    }

    // Converts a dp value to pixels with this activity's display metrics
    private inline val Int.dp: Int
        get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), resources.displayMetrics).toInt()
}
