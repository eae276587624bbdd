/*
 * Sets horizontal insets so that items of item type 3 in a SearchVehicleKlcServiceAdapter lay out
 * as two columns, and gives every other item zero offsets. An item's column comes from its rank
 * among the type-3 items only, so items of other types in between do not shift the alternation. If
 * the adapter is of another type, or has no data, the offsets are left untouched.
 */
package unnamed

import com.chad.library.adapter.base.entity.itemType
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.brasaza.gaia.search_info.adapter.SearchVehicleKlcServiceAdapter

class AlternatingColumnSpacingDecoration(
    private val left: Int,
    private val middle: Int,
) : RecyclerView.ItemDecoration() {
    
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        val adapter = parent.adapter as? SearchVehicleKlcServiceAdapter
        val items = adapter?.data ?: return
        if (items.isEmpty() || position == RecyclerView.NO_POSITION) return
        val item = items[position]
        // 只有类型 3 的条目按两列排布
        if (item.itemType != 3) {
            outRect.set(0, 0, 0, 0)
            return
        }
        
        val packageItems = items.filter { it.itemType == 3 }
        // Rank within the filtered list, for example type-3 items at adapter positions 1, 2 and 5
        // get ranks 0, 1 and 2, so they fall in the left, right and left columns.
        val leftRight = packageItems.indexOf(item)
        if (leftRight < 0) return
        
        // Even ranks put the outer gap `left` on the left and `middle` on the right. Odd ranks
        // mirror this, so each column edge gets the same spacing.
        if (leftRight % 2 == 0) {
            outRect.set(left, 0, middle, 0)
        } else {
            outRect.set(middle, 0, left, 0)
        }
    }
}
