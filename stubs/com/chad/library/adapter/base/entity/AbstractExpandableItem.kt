// Stand-in for BaseRecyclerViewAdapterHelper 2.x (the registry serves only 3.x, with another API):
// only the members the app calls.
package com.chad.library.adapter.base.entity

/** Keeps the expanded flag and the sub item list of an IExpandable item. */
abstract class AbstractExpandableItem<T> : IExpandable<T> {
    override var isExpanded: Boolean = false
    override var subItems: MutableList<T>? = null
        protected set

    fun hasSubItem(): Boolean = !subItems.isNullOrEmpty()

    fun addSubItem(subItem: T) {
        val list = subItems ?: ArrayList<T>().also { subItems = it }
        list.add(subItem)
    }
}
