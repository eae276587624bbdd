/*
 * Lets the user pick a date in a CalendarListView and returns it to the caller as an activity
 * result. The chosen Calendar starts as today and is replaced by each selection from the view,
 * which also updates whether the commit button is enabled. Pressing commit puts the selection
 * under "KEY_OF_RESULT_CALENDAR", sets RESULT_OK and finishes.
 */
package com.brasaza.gaia.appointment.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.haibin.calendarview.Calendar
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.widget.calendar.CalendarListView
import com.brasaza.gaia.core.arch.BaseActivity
import com.brasaza.gaia.core.widget.GaiaButton
import unnamed.CalendarUtils

/**
 * Calendar list activity
 *
 * @constructor Create empty Calendar list activity
 */
class CalendarListActivity : BaseActivity() {

    override val layoutId: Int = R.layout.activity_calendar_list

    private var selectedCalendar : Calendar? = CalendarUtils.today()

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disableRefreshLayout()
        // A missing parameter bundle and a missing "time_scale" key both give false.
        val isTimeScale = intent.getBundleExtra("KEY_OF_PARA_BUNDLE")?.getBoolean("time_scale", false)?:false

        toolbarConfig.apply {
            title = "日历"
            refresh()
        }

        // Ignores repeated clicks within one second
        var lastClickTime = 0L
        findViewById<GaiaButton>(R.id.btn_commit).setOnClickListener {
            // lastClickTime starts at 0, so the first click passes; a second click 800 ms later is
            // dropped, while one at 1200 ms goes through.
            if (System.currentTimeMillis() - lastClickTime > 1000) {
                lastClickTime = System.currentTimeMillis()
                val intent = Intent().apply {
                    putExtra("KEY_OF_RESULT_CALENDAR", selectedCalendar )
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        findViewById<CalendarListView>(R.id.calendarListView).apply {
            setTimeScale(isTimeScale)
            onCalendarSelect = {
                selectedCalendar = it
                updateCommitButton()
            }
            rebuild()
        }

        updateCommitButton()
    }

    private fun updateCommitButton() {
        findViewById<GaiaButton>(R.id.btn_commit).apply {
            isEnabled = selectedCalendar != null
        }
    }
}
