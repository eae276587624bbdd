/*
 * Maps a tab position to a single analytics event. Positions 0 to 3 follow the tab order in
 * MaintainListActivity. Any other position sends nothing.
 */
package com.brasaza.gaia.maintain

import unnamed.AnalyticsTracker

/**
 * tab切换埋点
 */
object TabClickTracker {
    /**
     * tab切换埋点
     * @param position 被点击的tab位置
     */
    fun trackTabClick(position: Int) {
        when (position) {
            0 -> {
                AnalyticsTracker.track("workbench_maintain_notice",
                    "maintain_notice", "click_all")
            }
            1 -> {
                AnalyticsTracker.track("workbench_maintain_notice",
                    "maintain_notice", "click_mileage_expire")
            }
            2 -> {
                AnalyticsTracker.track("workbench_maintain_notice",
                    "maintain_notice", "click_time_expire")
            }
            3 -> {
                AnalyticsTracker.track("workbench_maintain_notice",
                    "maintain_notice", "click_delay_deal")
            }
        }
    }
}
