// Stand-in for BaseRecyclerViewAdapterHelper 2.x (the registry serves only 3.x, with another API):
// only the members the app calls.
package com.chad.library.adapter.base.entity

/** An item whose sub items BaseQuickAdapter.expand/collapse insert after it or remove. */
interface IExpandable<T> {
    var isExpanded: Boolean
    val subItems: MutableList<T>?
    val level: Int
}
