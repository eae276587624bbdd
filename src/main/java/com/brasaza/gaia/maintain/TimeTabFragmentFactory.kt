package com.brasaza.gaia.maintain

import com.brasaza.gaia.maintain.fragments.MaintainListFragment

/** "时间到期"tab */

object TimeTabFragmentFactory {
    /**
     * "时间到期"tab
     */
    fun createTimeFragment() = MaintainListFragment("2",
        isShowCount = true)
}
