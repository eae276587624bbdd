/*
 * Supplies TabLayoutMediator with a strategy that leaves every tab unconfigured, so
 * TimeTabLayoutHelper can set custom views later.
 */
package com.brasaza.gaia.appointment.utils

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

// tab 配置策略，不做任何配置
internal object TimeTabConfigurationStrategy : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) = Unit
}
