package com.brasaza.gaia.maintain

import com.brasaza.gaia.maintain.fragments.MaintainListFragment

/** 全部tab */
object AllTabFragmentFactory {
    /**
     * 全部tab
     */
    fun createAllFragment() = MaintainListFragment(
        "0",
        isShowCount = true)
}
