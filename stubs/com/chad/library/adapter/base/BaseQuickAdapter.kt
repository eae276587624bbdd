// Stand-in for BaseRecyclerViewAdapterHelper 2.x (the registry serves only 3.x, with another API):
// only the members the app calls, doing the adapter work on androidx RecyclerView.
// Row order: one header row (all header views), the data rows, one footer row (all footer views), then the
// load-more row. With no data and an empty view set, the only row is the empty view.
package com.chad.library.adapter.base

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.IExpandable

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(
    @LayoutRes protected var mLayoutResId: Int,
    data: List<T>?
) : RecyclerView.Adapter<K>() {

    constructor(data: List<T>?) : this(0, data)

    constructor(@LayoutRes layoutResId: Int) : this(layoutResId, null)

    protected var mData: MutableList<T> = data?.let { ArrayList(it) } ?: ArrayList()
    protected lateinit var mContext: Context
    protected lateinit var mLayoutInflater: LayoutInflater

    private var headerLayout: LinearLayout? = null
    private var footerLayout: LinearLayout? = null
    private var emptyLayout: FrameLayout? = null

    var onItemClickListener: OnItemClickListener? = null
        private set
    var onItemChildClickListener: OnItemChildClickListener? = null
        private set

    private var requestLoadMoreListener: RequestLoadMoreListener? = null
    private var loadMoreEnable = false
    private var nextLoadEnable = false
    private var loadMoreStatus = STATUS_DEFAULT
    private var loadMoreEndGone = false
    private var recyclerView: RecyclerView? = null

    val data: MutableList<T>
        get() = mData

    /** Fills in a row; subclasses override either form (the item may be declared nullable or not). */
    protected open fun convert(helper: K, item: T) {
        convertItem(helper, item)
    }

    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("convertNullable")
    protected open fun convert(helper: K, item: T?) {
    }

    private fun convertItem(helper: K, item: T?) = convert(helper, item)

    fun getItem(position: Int): T? = if (position >= 0 && position < mData.size) mData[position] else null

    // ---- data ----

    open fun setNewData(data: MutableList<T>?) {
        mData = data ?: ArrayList()
        if (requestLoadMoreListener != null) {
            nextLoadEnable = true
            loadMoreEnable = true
            loadMoreStatus = STATUS_DEFAULT
        }
        notifyDataSetChanged()
    }

    /** Read-only lists are copied, so later addData/remove calls can change the list. */
    @JvmName("setNewDataList")
    fun setNewData(data: List<T>?) = setNewData(data?.let { ArrayList(it) })

    open fun addData(data: T) {
        mData.add(data)
        notifyItemInserted(mData.size + headerLayoutCount)
        compatibilityDataSizeChanged(1)
    }

    open fun addData(newData: Collection<T>) {
        mData.addAll(newData)
        notifyItemRangeInserted(mData.size - newData.size + headerLayoutCount, newData.size)
        compatibilityDataSizeChanged(newData.size)
    }

    open fun setData(index: Int, data: T) {
        mData[index] = data
        notifyItemChanged(index + headerLayoutCount)
    }

    open fun remove(position: Int) {
        mData.removeAt(position)
        val internalPosition = position + headerLayoutCount
        notifyItemRemoved(internalPosition)
        compatibilityDataSizeChanged(0)
        notifyItemRangeChanged(internalPosition, mData.size - internalPosition)
    }

    private fun compatibilityDataSizeChanged(size: Int) {
        if (mData.size == size) notifyDataSetChanged()
    }

    // ---- header, footer, empty view ----

    val headerLayoutCount: Int
        get() = if (headerLayout?.childCount ?: 0 > 0) 1 else 0

    val footerLayoutCount: Int
        get() = if (footerLayout?.childCount ?: 0 > 0) 1 else 0

    private val emptyViewCount: Int
        get() = if (emptyLayout?.childCount ?: 0 > 0 && mData.isEmpty()) 1 else 0

    fun addHeaderView(header: View): Int {
        val layout = headerLayout ?: newRowLayout(header).also { headerLayout = it }
        detach(header)
        layout.addView(header)
        if (layout.childCount == 1) {
            // While the empty view shows, this notifies an insert at position -1, where the
            // library skips the notification.
            notifyItemInserted(if (emptyViewCount == 1) -1 else 0)
        }
        return layout.childCount - 1
    }

    fun addFooterView(footer: View): Int {
        val layout = footerLayout ?: newRowLayout(footer).also { footerLayout = it }
        detach(footer)
        layout.addView(footer)
        if (layout.childCount == 1 && emptyViewCount == 0) {
            notifyItemInserted(headerLayoutCount + mData.size)
        }
        return layout.childCount - 1
    }

    fun removeAllFooterView() {
        if (footerLayoutCount == 0) return
        footerLayout?.removeAllViews()
        val position = headerLayoutCount + mData.size
        if (emptyViewCount == 0 && position >= 0) notifyItemRemoved(position)
    }

    fun setEmptyView(emptyView: View) {
        var insert = false
        val layout = emptyLayout ?: FrameLayout(emptyView.context).also {
            it.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                emptyView.layoutParams?.let { lp -> width = lp.width; height = lp.height }
            }
            emptyLayout = it
            insert = true
        }
        layout.removeAllViews()
        detach(emptyView)
        layout.addView(emptyView)
        if (insert && emptyViewCount == 1) notifyItemInserted(0)
    }

    private fun newRowLayout(view: View) = LinearLayout(view.context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun detach(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    // ---- expandable items ----

    fun expand(position: Int): Int {
        val item = getItem(position - headerLayoutCount) as? IExpandable<*> ?: return 0
        val subItems = item.subItems
        if (item.isExpanded || subItems.isNullOrEmpty()) {
            item.isExpanded = true
            notifyItemChanged(position)
            return 0
        }
        item.isExpanded = true
        @Suppress("UNCHECKED_CAST")
        mData.addAll(position - headerLayoutCount + 1, subItems as Collection<T>)
        notifyItemChanged(position)
        notifyItemRangeInserted(position + 1, subItems.size)
        return subItems.size
    }

    fun collapse(position: Int): Int {
        val item = getItem(position - headerLayoutCount) as? IExpandable<*> ?: return 0
        if (!item.isExpanded) return 0
        item.isExpanded = false
        val start = position - headerLayoutCount + 1
        var count = 0
        // Only direct sub items are removed here; the library also collapses and removes the sub
        // items of sub items that are expanded.
        item.subItems?.forEach { sub ->
            val index = mData.indexOf(sub as Any?)
            if (index >= start) {
                mData.removeAt(index)
                count++
            }
        }
        notifyItemChanged(position)
        notifyItemRangeRemoved(position + 1, count)
        return count
    }

    /** Expands every expandable item, last to first so earlier positions stay valid. */
    fun expandAll() {
        for (i in mData.size - 1 + headerLayoutCount downTo headerLayoutCount) {
            expand(i)
        }
    }

    // ---- listeners ----

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    fun setOnItemChildClickListener(listener: OnItemChildClickListener?) {
        onItemChildClickListener = listener
    }

    @Suppress("UNCHECKED_CAST")
    internal fun asListenerArg() = this as BaseQuickAdapter<Any, BaseViewHolder>

    // ---- load more ----

    fun setOnLoadMoreListener(listener: RequestLoadMoreListener?, recyclerView: RecyclerView?) {
        requestLoadMoreListener = listener
        nextLoadEnable = true
        loadMoreEnable = true
        loadMoreEndGone = false
        if (recyclerView != null && this.recyclerView == null) this.recyclerView = recyclerView
    }

    /** Without a RecyclerView the request runs when the load-more row binds, or after attaching, posted to it. */
    fun setOnLoadMoreListener(listener: RequestLoadMoreListener?) = setOnLoadMoreListener(listener, null)

    private val loadMoreViewCount: Int
        get() {
            if (requestLoadMoreListener == null || !loadMoreEnable) return 0
            if (!nextLoadEnable && loadMoreEndGone) return 0
            return if (mData.isEmpty()) 0 else 1
        }

    private val loadMoreViewPosition: Int
        get() = headerLayoutCount + mData.size + footerLayoutCount

    open fun setEnableLoadMore(enable: Boolean) {
        val oldCount = loadMoreViewCount
        loadMoreEnable = enable
        val newCount = loadMoreViewCount
        if (oldCount == 1 && newCount == 0) {
            notifyItemRemoved(loadMoreViewPosition)
        } else if (oldCount == 0 && newCount == 1) {
            loadMoreStatus = STATUS_DEFAULT
            notifyItemInserted(loadMoreViewPosition)
        }
    }

    open fun loadMoreComplete() {
        if (loadMoreViewCount == 0) return
        // nextLoadEnable is left as it is, so after loadMoreEnd no further request starts; the
        // library's loadMoreComplete sets it back to true.
        loadMoreStatus = STATUS_DEFAULT
        notifyItemChanged(loadMoreViewPosition)
    }

    open fun loadMoreEnd() {
        loadMoreEnd(false)
    }

    /** No more data: the load-more row says so, or goes away when gone is true. */
    open fun loadMoreEnd(gone: Boolean) {
        if (loadMoreViewCount == 0) return
        nextLoadEnable = false
        loadMoreEndGone = gone
        if (gone) {
            notifyItemRemoved(loadMoreViewPosition)
        } else {
            loadMoreStatus = STATUS_END
            notifyItemChanged(loadMoreViewPosition)
        }
    }

    open fun loadMoreFail() {
        if (loadMoreViewCount == 0) return
        loadMoreStatus = STATUS_FAIL
        notifyItemChanged(loadMoreViewPosition)
    }

    private fun autoLoadMore() {
        // The request starts only when the load-more row itself binds; the library can also start
        // it from earlier rows within its preload count, which has no counterpart here.
        if (loadMoreViewCount == 0 || loadMoreStatus != STATUS_DEFAULT || !nextLoadEnable) return
        loadMoreStatus = STATUS_LOADING
        val rv = recyclerView
        if (rv != null) {
            rv.post { requestLoadMoreListener?.onLoadMoreRequested() }
        } else {
            requestLoadMoreListener?.onLoadMoreRequested()
        }
    }

    // ---- RecyclerView.Adapter ----

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Unlike the library, no span size lookup is set here, so under a GridLayoutManager the
        // header, footer, empty and load-more rows take one cell each instead of the full row.
        this.recyclerView = recyclerView
    }

    override fun getItemCount(): Int {
        if (emptyViewCount == 1) return 1
        return headerLayoutCount + mData.size + footerLayoutCount + loadMoreViewCount
    }

    override fun getItemViewType(position: Int): Int {
        if (emptyViewCount == 1) return EMPTY_VIEW
        val header = headerLayoutCount
        if (position < header) return HEADER_VIEW
        val adjPosition = position - header
        if (adjPosition < mData.size) return getDefItemViewType(adjPosition)
        return if (adjPosition - mData.size < footerLayoutCount) FOOTER_VIEW else LOADING_VIEW
    }

    protected open fun getDefItemViewType(position: Int): Int = super.getItemViewType(position)

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        mContext = parent.context
        mLayoutInflater = LayoutInflater.from(mContext)
        val holder = when (viewType) {
            HEADER_VIEW -> createBaseViewHolder(detached(headerLayout!!))
            FOOTER_VIEW -> createBaseViewHolder(detached(footerLayout!!))
            EMPTY_VIEW -> createBaseViewHolder(detached(emptyLayout!!))
            LOADING_VIEW -> createBaseViewHolder(newLoadMoreView(parent)).also { holder ->
                holder.itemView.setOnClickListener {
                    if (loadMoreStatus == STATUS_FAIL) {
                        loadMoreStatus = STATUS_DEFAULT
                        notifyItemChanged(loadMoreViewPosition)
                    }
                }
            }
            else -> onCreateDefViewHolder(parent, viewType).also { bindViewClickListener(it) }
        }
        holder.adapter = this
        return holder
    }

    private fun detached(view: View): View = view.also { detach(it) }

    protected open fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): K =
        createBaseViewHolder(parent, mLayoutResId)

    protected fun createBaseViewHolder(parent: ViewGroup, @LayoutRes layoutResId: Int): K =
        createBaseViewHolder(mLayoutInflater.inflate(layoutResId, parent, false))

    /** Builds the holder class named by K when it is a BaseViewHolder subclass, else a BaseViewHolder. */
    @Suppress("UNCHECKED_CAST")
    protected open fun createBaseViewHolder(view: View): K {
        // Only a constructor taking just a View is tried; the library also builds non-static inner
        // holder classes by passing the adapter as outer instance, and here those fall back to a
        // plain BaseViewHolder.
        var type: Class<*>? = javaClass
        var holderClass: Class<*>? = null
        while (holderClass == null && type != null) {
            val generic = type.genericSuperclass
            if (generic is java.lang.reflect.ParameterizedType) {
                holderClass = generic.actualTypeArguments.mapNotNull { it as? Class<*> }
                    .firstOrNull { BaseViewHolder::class.java.isAssignableFrom(it) }
            }
            type = type.superclass
        }
        if (holderClass != null && holderClass != BaseViewHolder::class.java) {
            runCatching {
                val constructor = holderClass.getDeclaredConstructor(View::class.java)
                constructor.isAccessible = true
                return constructor.newInstance(view) as K
            }
        }
        return BaseViewHolder(view) as K
    }

    private fun bindViewClickListener(holder: BaseViewHolder) {
        holder.itemView.setOnClickListener { v ->
            val listener = onItemClickListener ?: return@setOnClickListener
            val position = holder.clickPosition(this)
            if (position >= 0) listener.onItemClick(asListenerArg(), v, position)
        }
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        when (holder.itemViewType) {
            HEADER_VIEW, FOOTER_VIEW, EMPTY_VIEW -> Unit
            LOADING_VIEW -> {
                bindLoadMoreView(holder.itemView as TextView)
                autoLoadMore()
            }
            else -> convert(holder, mData[position - headerLayoutCount])
        }
    }

    /**
     * Built in code as a plain TextView, where the library inflates the layout of its
     * LoadMoreView.
     */
    private fun newLoadMoreView(parent: ViewGroup): TextView {
        val density = parent.resources.displayMetrics.density
        return TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (40 * density).toInt())
            gravity = Gravity.CENTER
            textSize = 14f
        }
    }

    private fun bindLoadMoreView(view: TextView) {
        view.visibility = View.VISIBLE
        view.text = when (loadMoreStatus) {
            STATUS_FAIL -> "加载失败，请点我重试"
            STATUS_END -> "没有更多数据"
            else -> "正在加载中..."
        }
    }

    // ---- listener types ----

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int)
    }

    fun interface OnItemChildClickListener {
        fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int)
    }

    fun interface RequestLoadMoreListener {
        fun onLoadMoreRequested()
    }

    companion object {
        @JvmField
        val TAG: String = BaseQuickAdapter::class.java.simpleName
        const val HEADER_VIEW = 0x00000111
        const val LOADING_VIEW = 0x00000222
        const val FOOTER_VIEW = 0x00000333
        const val EMPTY_VIEW = 0x00000555

        private const val STATUS_DEFAULT = 1
        private const val STATUS_LOADING = 2
        private const val STATUS_FAIL = 3
        private const val STATUS_END = 4
    }
}
