/*
 * Reserves a gap of `size` after, or before, each item in a position window and paints it with a
 * solid color. getItemOffsets makes the space and onDraw fills that same space, so the two must
 * agree on which positions they cover and on which side. The window covers positions from
 * startOffsetCount up to itemCount - endOffsetCount - 1. For example, with 10 items,
 * startOffsetCount 1 and endOffsetCount 2, only positions 1 to 7 get a divider. Vertical lists use
 * isBottom to pick the side; horizontal lists always put the gap on the right.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View

import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

class ListDividerDecoration(
    private val size: Int,
    private val color: Int? = null,
    private val paddingStart: Int = 0,
    private val paddingEnd: Int = 0,
    private val startOffsetCount: Int = 0,
    private val endOffsetCount: Int = 0,
    private val isBottom: Boolean = true,
    private val orientation: Int = OrientationHelper.VERTICAL,
) : RecyclerView.ItemDecoration() {
    
    /**
     * Null when no color is given; the gaps are then still reserved but left unpainted.
     */
    private val divider = color?.let { ColorDrawable(it) }
    
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (divider != null) {
            val itemCount = parent.adapter?.itemCount ?: 0
            (0 until parent.childCount).map { parent.getChildAt(it) }.forEach { view ->
                val position = parent.getChildAdapterPosition(view)
                // Same window test as in getItemOffsets. NO_POSITION (-1) fails it whenever
                // startOffsetCount is 0 or more, so views being removed are skipped.
                if (startOffsetCount <= position && itemCount - endOffsetCount > position) {
                    // The divider sits in the gap reserved by getItemOffsets and spans the parent
                    // across the list minus both paddings.
                    if (orientation == OrientationHelper.VERTICAL) {
                        // With isBottom false the bar sits in the top gap, which ends at view.top.
                        val top = if (isBottom) view.bottom else view.top - size
                        divider.setBounds(
                            paddingStart,
                            top,
                            parent.right - paddingEnd,
                            top + size
                        )
                    } else {
                        // In horizontal mode paddingStart and paddingEnd trim the top and bottom
                        // instead, and isBottom has no effect.
                        divider.setBounds(
                            view.right,
                            paddingStart,
                            view.right + size,
                            parent.bottom - paddingEnd
                        )
                    }
                    divider.draw(c)
                }
            }
        }
    }
    
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        val itemCount = parent.adapter?.itemCount ?: 0
        // Items outside the window get no offsets from this decoration.
        if (startOffsetCount <= position && itemCount - endOffsetCount > position) {
            if (orientation == OrientationHelper.VERTICAL) {
                if (isBottom) {
                    outRect.set(0, 0, 0, size)
                } else {
                    outRect.set(0, size, 0, 0)
                }
            } else {
                // Horizontal gaps always go on the right edge, to match the bounds that onDraw
                // uses.
                outRect.set(0, 0, size, 0)
            }
        }
    }
}
