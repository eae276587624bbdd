/*
 * Lets the user pick an appointment time across five day tabs, each backed by an
 * AppointTimeFragment, and returns the chosen value to the caller. The selection lives in
 * AppointmentTimeVM.timeList. The observer enables commit only while it is non-null, switching
 * pages clears it, and commit sends it back as RESULT_KEY_TIME with RESULT_OK. The toolbar
 * calendar icon opens CalendarListActivity for a result, and a newly chosen Calendar replaces
 * selectedDate and rebuilds the tabs.
 */
package com.brasaza.gaia.appointment.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.haibin.calendarview.Calendar
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.fragment.AppointTimeFragment
import com.brasaza.gaia.appointment.utils.TimeTabLayoutHelper
import com.brasaza.gaia.appointment.viewmodel.AppointmentTimeVM
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.widget.GaiaButton
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import unnamed.ArriveNoticePagerAdapter
import unnamed.CalendarUtils
import unnamed.DateUtils
import unnamed.ViewModelResolver
import java.util.Date

class AppointTimeActivity : BaseActivity() {

    /**
     * Identifies the calendar request, so onActivityResult ignores results from any other request.
     */
    private val requestCode = 1001

    override val layoutId = R.layout.activity_appoint_time

    /**
     * Base day for the tabs: offsets 1 through 5 from it produce the five pages. It is replaced
     * only by a different Calendar returned from the calendar screen.
     */
    private var selectedDate = CalendarUtils.today()

    companion object {
        const val RESULT_KEY_TIME = "RESULT_SELECTE_TIME"
    }

    private val viewModelLazy by lazy {
        ViewModelResolver.getViewModel(this, AppointmentTimeVM::class, null, null)
    }

    private fun getViewModel(): AppointmentTimeVM = viewModelLazy


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once here and captured by the toolbar action, which forwards it to the calendar
        // screen inside a nested bundle.
        val isTimeScale = intent.getBooleanExtra("time_scale", false)
        toolbarConfig.apply {
            title = "预约时间"
            rightIconRes = R.mipmap.ic_calendar
            rightClickAction = {
                startActivityForResult(Intent(this@AppointTimeActivity, CalendarListActivity::class.java).apply {
                    putExtra("KEY_OF_PARA_BUNDLE", Bundle().apply {
                        putBoolean("time_scale", isTimeScale)
                    })
                }, requestCode)
            }
            refresh()
        }
    }

    override fun initView() {
        super.initView()
        disableRefreshLayout()
        // 初始化 ViewPager 和 TabLayout
        loadTimeTabs()

        findViewById<GaiaButton>(R.id.btn_commit).setOnClickListener(object : View.OnClickListener {
            var lastClickTime = 0L
            @SensorsDataInstrumented
            override fun onClick(v: View?) {
                  if (System.currentTimeMillis() - lastClickTime > 1000) {
                      lastClickTime = System.currentTimeMillis()
                      val time = getViewModel().timeList.value
                      val intent = Intent().apply {
                          putExtra(RESULT_KEY_TIME, time as Parcelable?)
                      }
                      setResult(Activity.RESULT_OK, intent)
                      finish()
                  }
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        })
    }

    private fun loadTimeTabs() {
        val timeFragmentList = ArrayList<AppointTimeFragment>()
        val tabList = ArrayList<TimeTabLayoutHelper.TimeTab>()
        val todayCal = CalendarUtils.today()
        // 每一天对应一个页面和一个标签
        for (index in 1..5) {
            val date = CalendarUtils.addDays(index, selectedDate)
            val dateStr = date.toString()
            // If the text form of the date does not parse as yyyyMMdd, the fragment and labels
            // fall back to the current date.
            val currentDate = DateUtils.parseDate(dateStr, "yyyyMMdd") ?: Date()
            timeFragmentList.add(AppointTimeFragment.newInstance(currentDate))
            val week =
                if (DateUtils.isToday(currentDate)) "今天" else DateUtils.getWeekName(currentDate)
            // Whole days from today, truncated by integer division over 86,400,000 ms per day; a
            // tab three days after today gives 3. Only differences from -89 to 89 are enabled, so
            // a tab 90 days away is shown but disabled.
            val diff = ((date.timeInMillis - todayCal.timeInMillis) / 86400000L).toInt()
            val enable = diff > -90 && diff < 90
            tabList.add(
                TimeTabLayoutHelper.TimeTab(
                    week,
                    DateUtils.formatDate(currentDate, "MM-dd") ?: "",
                    enable
                )
            )
        }

        val adapter = ArriveNoticePagerAdapter(this, timeFragmentList)
        findViewById<ViewPager2>(R.id.view_pager).adapter = adapter
        // A limit of 5 keeps all five day pages alive while the user moves between tabs.
        findViewById<ViewPager2>(R.id.view_pager).offscreenPageLimit = 5

        TimeTabLayoutHelper(
            findViewById(R.id.tab_layout),
            findViewById(R.id.view_pager)
        ).setTitles(tabList)

        // Swiping is turned off, so the user cannot change pages by dragging the pager.
        findViewById<ViewPager2>(R.id.view_pager).isUserInputEnabled = false
        // 注册页面变化监听器
        findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Dropping the selection on each page change disables the commit button through
                // the observer until timeList is set again.
                getViewModel().timeList.value = null
            }
        })
    }

    override fun initObserver() {
        super.initObserver()
        observe(getViewModel().timeList){
            findViewById<GaiaButton>(R.id.btn_commit).isEnabled = it != null
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            data?.getSerializableExtra("KEY_OF_RESULT_CALENDAR")?.let {
                // Only a Calendar different from the current base rebuilds the tabs, which
                // replaces the adapter and fragments. Returning the same day changes nothing.
                if (it is Calendar && selectedDate != it) {
                    selectedDate = it
                    loadTimeTabs()
                }
            }
        }
    }
}
