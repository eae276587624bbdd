/*
 * Shows today's appointments through an AppointmentListFragment built with todayList set, and
 * displays the count it reports in a header text view. The count listener is assigned before the
 * fragment transaction is committed.
 */
package com.brasaza.gaia.appointment.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.TextView
import com.brasaza.gaia.R
import com.brasaza.gaia.appointment.fragment.AppointmentListFragment
import com.brasaza.gaia.core.arch.BaseActivity

/**
 * Appointment todo activity
 *
 * @constructor Create empty Appointment todo activity
 */
class AppointmentTodoActivity : BaseActivity() {
    override val layoutId: Int = R.layout.activity_appointment_today

    private val todayFragment: AppointmentListFragment by lazy {
        AppointmentListFragment.newInstance(todayList = true)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        toolbarConfig.apply {
            title = "预约待办"
        }
        super.onCreate(savedInstanceState)
        disableRefreshLayout()
        // Each reported count replaces the header text, so a count of 4 shows the fixed prefix
        // followed by 4.
        todayFragment.allCountListener = {
            findViewById<TextView>(R.id.tv_today_count).apply {
                text = "今日到店 $it"
            }
        }

        supportFragmentManager.beginTransaction().replace(R.id.container, todayFragment).commit()
    }
}
