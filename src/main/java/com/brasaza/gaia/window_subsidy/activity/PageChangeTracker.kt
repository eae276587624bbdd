/*
 * Sends an analytics event each time the user lands on a page of the status pager, choosing the
 * event name from the status at that page.
 */
package com.brasaza.gaia.window_subsidy.activity

import androidx.viewpager2.widget.ViewPager2
import unnamed.AnalyticsTracker
import unnamed.SubsidyAuditStatus

class PageChangeTracker : ViewPager2.OnPageChangeCallback() {

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // Position indexes the same list the list screen builds its fragments from. Statuses other
        // than the four named ones return without tracking.
        val statusEnum = SubsidyAuditStatus.getList()[position]
        val eventName = when(statusEnum) {
            SubsidyAuditStatus.TO_APPLY -> "app_click_no_worry_window_toApply"
            SubsidyAuditStatus.TO_AUDIT -> "app_click_no_worry_window_toAudit"
            SubsidyAuditStatus.TO_SETTLE-> "app_click_no_worry_window_toSettle"
            SubsidyAuditStatus.SETTLED -> "app_click_no_worry_window_settled"
            else -> return
        }
        AnalyticsTracker.track("app_no_worry_window", "app_no_worry_window_list", eventName)
    }

}
