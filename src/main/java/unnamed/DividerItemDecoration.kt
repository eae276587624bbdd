/*
 * Draws one divider drawable around every RecyclerView child: a strip under each child and a strip
 * to its right. The strips are sized by the drawable's intrinsic height and width, and margins are
 * included. onDraw paints the strips beneath the items, and getItemOffsets reserves space on the
 * right only, equal to the intrinsic width.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 分割线装饰器
 * @param divider 线样式
 */
class DividerItemDecoration(private val divider: Drawable): RecyclerView.ItemDecoration() {

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        drawVerticalDividers(c, parent)
        drawHorizontalDividers(c, parent)
    }

    private fun drawVerticalDividers(canvas: Canvas, view: RecyclerView) {
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams

            val left = child.left - params.leftMargin
            // The right edge extends past the right margin by the intrinsic width, so the bottom
            // strip also covers the corner under the right-hand strip. For example, a child from 0
            // to 10 px with no margins and a 2 px wide divider gives a strip from 0 to 12.
            val right = child.right + params.rightMargin + divider.intrinsicWidth
            val top = child.bottom + params.bottomMargin
            val bottom = top + divider.intrinsicHeight
            divider.setBounds(left, top, right, bottom)
            divider.draw(canvas)
        }
    }

    private fun drawHorizontalDividers(canvas: Canvas, view: RecyclerView) {
        for (i in 0 until view.childCount ) {
            val child = view.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams

            val top = child.top - params.topMargin
            val bottom = child.bottom + params.bottomMargin
            // The right-hand strip starts just after the right margin and spans the child's full
            // height, including its top and bottom margins.
            val left = child.right + params.rightMargin
            val right = left + divider.intrinsicWidth
            divider.setBounds(left, top, right, bottom)
            divider.draw(canvas)
        }
    }

    /**
     * 设置item左右上下的偏移量，若设置下侧的偏移量就要控制divider的高为此值
     */
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Only the right inset is set, matching the right-hand strip; no bottom space is reserved
        // for the strip drawn under each child.
        outRect.set(0, 0, divider.intrinsicWidth, 0)
    }

}
