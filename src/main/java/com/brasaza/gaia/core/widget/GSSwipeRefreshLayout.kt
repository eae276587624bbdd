/*
 * Stops intercepting a gesture once it has moved past the touch slop more horizontally than
 * vertically, so children that scroll sideways receive it; in every other case the parent's own
 * interception decides.
 */
package com.brasaza.gaia.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlin.math.abs

/**
 * 横向滑动超过阈值后不再拦截事件,避免与可横向滑动的子控件冲突
 */
class GSSwipeRefreshLayout(
    context: Context,
    attrs: AttributeSet
) : SwipeRefreshLayout(context, attrs) {
    private var downX = 0f
    private var downY = 0f
    private var touchSlop = 0
    private var isDragging = false

    init {
        val viewConfiguration = ViewConfiguration.get(context)
        // Slop in pixels for this display, compared against raw x and y distances.
        touchSlop = viewConfiguration.scaledTouchSlop
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When disabled, no event is intercepted.
        if (!isEnabled) return false
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                isDragging = false
            }

            MotionEvent.ACTION_MOVE -> {
                // Once marked horizontal, the rest of the gesture is not intercepted until the
                // next ACTION_DOWN.
                if (isDragging) return false
                val moveX = ev.x
                val moveY = ev.y
                val dx = abs(moveX - downX)
                val dy = abs(moveY - downY)
                // With a slop of 16 px, dx 30 and dy 10 count as horizontal, while dx 30 and dy 40
                // fall through to super.
                if (dx > touchSlop && dx > dy) {
                    isDragging = true
                    return false //横向移动时不拦截,交给子控件处理
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                isDragging = false
            }

            MotionEvent.ACTION_UP -> {
                isDragging = false
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
