// Stand-in for BaseRecyclerViewAdapterHelper 2.x (the registry serves only 3.x, with another API):
// only the members the app calls.
package com.chad.library.adapter.base

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.entity.SectionEntity

/** Header rows (isHeader) use sectionHeadResId and convertHead; the other rows use layoutResId and convert. */
abstract class BaseSectionQuickAdapter<T : SectionEntity<*>, K : BaseViewHolder>(
    @LayoutRes layoutResId: Int,
    @LayoutRes protected var mSectionHeadResId: Int,
    data: List<T>?
) : BaseQuickAdapter<T, K>(layoutResId, data) {

    protected abstract fun convertHead(helper: K, item: T)

    override fun getDefItemViewType(position: Int): Int =
        if (mData[position].isHeader) SECTION_HEADER_VIEW else 0

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): K =
        if (viewType == SECTION_HEADER_VIEW) createBaseViewHolder(parent, mSectionHeadResId)
        else super.onCreateDefViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: K, position: Int) {
        if (holder.itemViewType == SECTION_HEADER_VIEW) {
            // Unlike the library, the header row is not set to span a full staggered-grid row
            // before convertHead runs.
            convertHead(holder, getItem(position - headerLayoutCount)!!)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    companion object {
        const val SECTION_HEADER_VIEW = 0x00000444
    }
}
