// Stand-in for BaseRecyclerViewAdapterHelper 2.x (the registry serves only 3.x, with another API):
// only the members the app calls.
package com.chad.library.adapter.base.entity

/** A row of a BaseSectionQuickAdapter: either a section header (header text) or an item (t). */
abstract class SectionEntity<T> {
    @JvmField var isHeader: Boolean = false
    @JvmField var t: T? = null
    @JvmField var header: String? = null

    constructor(isHeader: Boolean, header: String?) {
        this.isHeader = isHeader
        this.header = header
    }

    constructor(t: T) {
        this.isHeader = false
        this.t = t
    }
}
