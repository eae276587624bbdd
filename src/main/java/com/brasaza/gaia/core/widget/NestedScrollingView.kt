/*
 * Tracks whether a nested scroll is in progress on a NestedScrollView and tells a listener when
 * that changes. It reuses ViewPager's SCROLL_STATE_DRAGGING and SCROLL_STATE_IDLE as its two
 * states. Each start hook reports dragging and each stop hook reports idle, before the parent
 * class runs. This covers both a scroll this view starts and one a child starts inside it.
 * updateScrollState forwards only real transitions, so repeated starts or stops give one callback.
 */
package com.brasaza.gaia.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.ViewPager

class NestedScrollingView : NestedScrollView {
    /**
     * Holds the last state delivered to the listener and changes only while a listener is set, so
     * getScrollSate stays put when none is registered.
     */
    private var scrollState = ViewPager.SCROLL_STATE_IDLE

    /**
     * 设置回调触发时机：滑动开始，滑动停止
     */
    fun setScrollStateListener(listener: ScrollStateListener?) {
        // Passing null stops notifications and freezes scrollState at its current value.
        scrollStateListener = listener
    }

    fun getScrollSate(): Int {
        return scrollState
    }

    private var scrollStateListener: ScrollStateListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun startNestedScroll(axes: Int): Boolean {
        // The state is updated before super, so the listener hears of the start before the parent
        // class begins the nested scroll.
        updateScrollState(ViewPager.SCROLL_STATE_DRAGGING)
        return super.startNestedScroll(axes)
    }

    override fun startNestedScroll(axes: Int, type: Int): Boolean {
        updateScrollState(ViewPager.SCROLL_STATE_DRAGGING)
        return super.startNestedScroll(axes, type)
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int, type: Int): Boolean {
        updateScrollState(ViewPager.SCROLL_STATE_DRAGGING)
        return super.onStartNestedScroll(child, target, nestedScrollAxes, type)
    }

    override fun stopNestedScroll() {
        updateScrollState(ViewPager.SCROLL_STATE_IDLE)
        super.stopNestedScroll()
    }

    override fun stopNestedScroll(type: Int) {
        updateScrollState(ViewPager.SCROLL_STATE_IDLE)
        super.stopNestedScroll(type)
    }

    private fun updateScrollState(scrollState: Int) {
        when (scrollState) {
            ViewPager.SCROLL_STATE_DRAGGING -> {
                scrollStateListener?.run {
                    // Example: two startNestedScroll calls in a row fire
                    // onScrollStateChanged(DRAGGING) once, and a following stopNestedScroll fires
                    // IDLE once.
                    if (this@NestedScrollingView.scrollState != ViewPager.SCROLL_STATE_DRAGGING) {
                        onScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING)
                        // The listener runs before this field changes, so a listener that calls
                        // getScrollSate still sees the previous state.
                        this@NestedScrollingView.scrollState = ViewPager.SCROLL_STATE_DRAGGING
                    }
                }
            }
            ViewPager.SCROLL_STATE_IDLE -> {
                scrollStateListener?.run {
                    if (this@NestedScrollingView.scrollState != ViewPager.SCROLL_STATE_IDLE) {
                        onScrollStateChanged(ViewPager.SCROLL_STATE_IDLE)
                        this@NestedScrollingView.scrollState = ViewPager.SCROLL_STATE_IDLE
                    }
                }
            }
        }
    }

    interface ScrollStateListener {
        fun onScrollStateChanged(scrollState: Int)
    }
}
