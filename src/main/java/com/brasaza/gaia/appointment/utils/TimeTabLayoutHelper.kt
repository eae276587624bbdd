/*
 * Connects a TabLayout to a ViewPager2 and gives each tab a custom view that shows a title and a
 * subtitle. The constructor attaches a mediator whose strategy does nothing, so tabs start empty,
 * and registers the listener that styles tabs and moves the pager. setTitles then needs exactly
 * one TimeTab per existing tab. Its work is deferred with post: it fills each tab's view, sets
 * whether the tab can be clicked, and gives tab 0 the selected styling directly.
 */
package com.brasaza.gaia.appointment.utils

import android.graphics.Typeface
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.Keep
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.brasaza.gaia.R

import unnamed.AppHelper
import unnamed.ViewUtils

class TimeTabLayoutHelper(tabLayout: TabLayout, viewpager: ViewPager2) {
    private val tabLayout = tabLayout

    init {
        TabLayoutMediator(tabLayout, viewpager, TimeTabConfigurationStrategy).attach()
        tabLayout.addOnTabSelectedListener(TimeTabSelectedListener(viewpager))
    }

    fun setTitles(titles: ArrayList<TimeTab>) {
        tabLayout.post {
            // These checks run inside the posted block, so with three tabs and two titles the
            // exception is thrown later on the UI thread, not from setTitles.
            if (titles.isEmpty()) {
                throw RuntimeException("tab`s title is not be null.")
            }
            if (titles.size != tabLayout.tabCount) {
                throw RuntimeException("titles size is not equal tab count.")
            }
            // If the first child is not a LinearLayout, tableGroup is null and the clickability
            // step is skipped for every tab.
            val tableGroup = tabLayout.getChildAt(0) as? LinearLayout
            for ((index, time) in titles.withIndex()) {
                val itemView = LayoutInflater.from(AppHelper.context)
                    .inflate(R.layout.view_time_tab_layout, null)
                val tvTitle = itemView.findViewById<TextView>(com.jzxiang.pickerview.R.id.tv_title)
                tvTitle.text = time.title
                val tvSubTitle = itemView.findViewById<TextView>(R.id.tv_sub_title)
                tvSubTitle.text = time.subTitle

                tabLayout.getTabAt(index)?.setCustomView(itemView)
                tableGroup?.getChildAt(index)?.isClickable = time.clickEnable
            }
            tabLayout.getTabAt(0)?.customView?.findViewById<ImageView>(R.id.img_indicator)?.let { ViewUtils.setHidden(it, false) }
            tabLayout.getTabAt(0)?.customView?.findViewById<TextView>(com.jzxiang.pickerview.R.id.tv_title)?.let {
                it.isSelected = true
                it.typeface = Typeface.DEFAULT_BOLD
            }
        }
    }

    /**
     * clickEnable 是否可点击
     */
    @Keep
    data class TimeTab(val title: String = "", val subTitle: String = "", val clickEnable: Boolean = true)
}
