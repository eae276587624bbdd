// Stand-in for BaseRecyclerViewAdapterHelper 2.x (the registry serves only 3.x, with another API):
// only the members the app calls.
package com.chad.library.adapter.base

import android.util.SparseIntArray
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.entity.MultiItemEntity

/** One layout per item type; each item's getItemType() picks its layout. */
abstract class BaseMultiItemQuickAdapter<T : MultiItemEntity, K : BaseViewHolder>(data: List<T>?) :
    BaseQuickAdapter<T, K>(data) {

    private val layouts = SparseIntArray()

    override fun getDefItemViewType(position: Int): Int =
        mData[position]?.getItemType() ?: DEFAULT_VIEW_TYPE

    protected fun addItemType(type: Int, @LayoutRes layoutResId: Int) {
        layouts.put(type, layoutResId)
    }

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): K =
        createBaseViewHolder(parent, layouts.get(viewType, TYPE_NOT_FOUND))

    companion object {
        private const val DEFAULT_VIEW_TYPE = -0xff
        const val TYPE_NOT_FOUND = -404
    }
}
