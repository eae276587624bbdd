/*
 * Keeps the tab styling and the pager in step with the user's tab choice. When a tab becomes
 * selected, its custom view shows the indicator image and a bold, selected title, and the pager
 * scrolls to that tab with animation. The tab that loses selection gets the reverse styling. Tabs
 * without a custom view only move the pager.
 */
package com.brasaza.gaia.appointment.utils

import android.graphics.Typeface
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.brasaza.gaia.R

import unnamed.ViewUtils

// tab 选中事件监听
internal class TimeTabSelectedListener(private val pager: ViewPager2) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.customView?.findViewById<ImageView>(R.id.img_indicator)?.let { ViewUtils.setHidden(it, false) }
        tab?.customView?.findViewById<TextView>(com.jzxiang.pickerview.R.id.tv_title)?.let {
            it.isSelected = true
            it.typeface = Typeface.DEFAULT_BOLD
        }
        // A null tab falls back to page 0.
        pager.setCurrentItem(tab?.position ?: 0, true)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab?.customView?.findViewById<ImageView>(R.id.img_indicator)?.let { ViewUtils.setHidden(it, true) }
        tab?.customView?.findViewById<TextView>(com.jzxiang.pickerview.R.id.tv_title)?.let {
            it.isSelected = false
            it.typeface = Typeface.DEFAULT
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {}
}
