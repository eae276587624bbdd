// Stand-in for BaseRecyclerViewAdapterHelper 2.x (the registry serves only 3.x, with another API):
// only the members the app calls.
package com.chad.library.adapter.base.entity

/** An item that tells a BaseMultiItemQuickAdapter which layout (item type) it uses. */
interface MultiItemEntity {
    fun getItemType(): Int
}

/** Property-style read of getItemType(), as Kotlin callers of the library write it. */
val MultiItemEntity.itemType: Int
    get() = getItemType()
