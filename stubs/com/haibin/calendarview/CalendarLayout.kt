// Stand-in for the haibin calendarview library (not served by the registry): only the members the app calls.
// A vertical LinearLayout holding a CalendarView; expand() shows the whole month.
package com.haibin.calendarview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class CalendarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    private fun calendarView(group: ViewGroup = this): CalendarView? {
        for (i in 0 until group.childCount) {
            val child: View = group.getChildAt(i)
            if (child is CalendarView) return child
            if (child is ViewGroup) calendarView(child)?.let { return it }
        }
        return null
    }

    /**
     * Always returns true and switches to the month view at once, while the library animates the
     * expansion.
     */
    fun expand(): Boolean {
        calendarView()?.setMonthMode(true)
        return true
    }
}
