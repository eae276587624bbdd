package com.brasaza.gaia.maintain

import com.brasaza.gaia.maintain.fragments.MaintainListFragment

/** 里程到期tab */

object MileageTabFragmentFactory {
    /**
     * 里程到期tab
     */
    fun createMileageFragment() = MaintainListFragment("1",
        isShowCount = true)
}
