package com.brasaza.gaia.maintain

import com.brasaza.gaia.maintain.fragments.MaintainListFragment

/** "延迟处理"tab */
object DelayTabFragmentFactory {
    /**
     * "延迟处理"tab
     */
    fun createDelayFragment() = MaintainListFragment("3",
        isShowCount = true)
}
