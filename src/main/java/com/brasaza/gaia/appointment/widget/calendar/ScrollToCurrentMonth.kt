/*
 * Scrolls the list down to the first tagged item by summing the heights of the items above it, or
 * by all heights if none is tagged; it needs measured heights.
 */
package com.brasaza.gaia.appointment.widget.calendar

import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.view.get

// 滚动到当前月
internal class ScrollToCurrentMonth(
    private val layout: LinearLayout, private val view: ScrollView
) : Runnable {
    override fun run() {
        var scrollHeight = 0
        for (i in 0 until layout.childCount) {
            if ((layout[i].tag as String?) == null) {
                scrollHeight += layout[i].height
            } else {
                break
            }
        }
        view.scrollBy(0, scrollHeight)
    }

}
