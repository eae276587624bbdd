/*
 * Adds a top offset of `size` to the item at adapter position 0 only, which pushes the first item
 * down. The combined check reduces to position 0 in an adapter with at least one item; all other
 * items keep whatever offsets they already have.
 */
package unnamed

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class FirstItemTopOffsetDecoration(
    private val size: Int,
) : RecyclerView.ItemDecoration() {
    
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        val itemCount = parent.adapter?.itemCount ?: 0
        if (position >= 0 && itemCount > position && position == 0) {
            outRect.set(0, size, 0, 0)
        }
    }
}
