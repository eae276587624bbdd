/*
 * A horizontal scrolling strip of title views kept in one horizontal LinearLayout. Selecting an
 * item, by a click or by a ViewPager2 page change, runs through selectItem. selectItem scrolls the
 * strip so the item sits near its start, styles that item as selected, restyles the rest, and
 * moves the linked pager. setViewPager must be called to link the pager. Only page changes notify
 * mClickItem.
 */
package com.brasaza.gaia.core.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.brasaza.gaia.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

/**
 * Description: 支持Item点击后联动切换样式和内容的组件
 */
class CustomHorizontalScrollView : HorizontalScrollView, View.OnClickListener {
    /**
     * A HorizontalScrollView may hold only one direct child, so every title view goes into this
     * layout.
     */
    private val mRootLinearLayout: LinearLayout by lazy { LinearLayout(context) }

    private val selectedColor: Int = resources.getColor(R.color.white)

    private val unselectedColor: Int = resources.getColor(R.color.primary_c1)

    private var viewPager: ViewPager2? = null

    var mClickItem: ((item: Int) -> Unit)? = null

    private var titles: ArrayList<String>? = null

    /**
     * These views are indexed in step with titles, and selectItem casts each one to TextView.
     */
    private var titleViews: ArrayList<View> = ArrayList()

    var defaultSelectTitle: String? = null

    var defaultSelectIndex: Int = -1

    private val childLayoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    )

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val rootLayoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        mRootLinearLayout.layoutParams = rootLayoutParams
        mRootLinearLayout.orientation = LinearLayout.HORIZONTAL
        this.addView(mRootLinearLayout)
    }

    @SensorsDataInstrumented
    override fun onClick(v: View?) {
        // The clicked view's id is used as its child index, and a null view selects index 0.
        // Clicks pass isScrollPage false, so mClickItem is not called.
        selectItem(v?.id ?: 0, false, false)
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    @Suppress("SameParameterValue")
    private fun selectItem(index: Int, isScrollPage: Boolean, isInit: Boolean) {
        // measure(0, 0) uses unspecified specs, so the width is the item's wrapped content width
        // whatever the current layout state.
        val itemWidth = mRootLinearLayout.getChildAt(index).run {
            measure(0, 0)
            measuredWidth
        }
        val titleLength = titles?.get(index)?.length ?: 0
        // The offset assumes items of equal width. For example, with itemWidth 100 and index 5, a
        // 4-character title gives 300 and leaves two items to the left, while a 2-character title
        // gives 400 and leaves one.
        val scrollToX = if (titleLength >= 3) {
            itemWidth * (index - 2)
        } else {
            itemWidth * (index - 1)
        }
        // Offsets of zero or less, which come from the first items, scroll the strip back to the
        // start.
        if (scrollToX > 0) {
            // isInit delays the scroll by 500 ms through postDelayed; both call sites here pass
            // false.
            if (isInit) {
                this.postDelayed({ this.scrollTo(scrollToX, 0) }, 500)
            } else {
                this@CustomHorizontalScrollView.scrollTo(
                    scrollToX, 0
                )
            }
        } else {
            if (isInit) {
                this.postDelayed({ this.scrollTo(0, 0) }, 500)
            } else {
                this@CustomHorizontalScrollView.scrollTo(0, 0)
            }
        }
        titles?.forEachIndexed { i, _ ->
            val textView = titleViews[i] as TextView
            if (index == i) {
                viewPager?.setCurrentItem(i, false)
                textView.setTextColor(
                    selectedColor
                )
                textView.typeface = Typeface.DEFAULT_BOLD
            } else {
                textView.setTextColor(
                    unselectedColor
                )
                textView.typeface = Typeface.DEFAULT
            }
        }
        // Only pager-driven selections report the index to mClickItem.
        if (isScrollPage) {
            mClickItem?.invoke(index)
        }
    }

    fun setViewPager(viewPager: ViewPager2) {
        this.viewPager = viewPager
        // Each page change routes through selectItem with isScrollPage true, which keeps the
        // strip's highlight in step with swipes.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                selectItem(position, true, false)
            }
        })
    }
}
