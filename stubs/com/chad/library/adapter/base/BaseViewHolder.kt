// Stand-in for BaseRecyclerViewAdapterHelper 2.x (the registry serves only 3.x, with another API):
// only the members the app calls.
package com.chad.library.adapter.base

import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

/** Caches the views of one row and routes child clicks to the adapter's OnItemChildClickListener. */
open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val views = SparseArray<View>()
    internal var adapter: BaseQuickAdapter<*, *>? = null

    /** The view with this id in the row; like findViewById it is null when the row has none. */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(@IdRes viewId: Int): T {
        var view: View? = views.get(viewId)
        if (view == null) {
            view = itemView.findViewById(viewId)
            if (view != null) views.put(viewId, view)
        }
        return view as T
    }

    fun setText(@IdRes viewId: Int, value: CharSequence?): BaseViewHolder = apply {
        getView<TextView>(viewId).text = value
    }

    fun setText(@IdRes viewId: Int, @StringRes strId: Int): BaseViewHolder = apply {
        getView<TextView>(viewId).setText(strId)
    }

    fun setTextColor(@IdRes viewId: Int, @ColorInt textColor: Int): BaseViewHolder = apply {
        getView<TextView>(viewId).setTextColor(textColor)
    }

    fun setImageResource(@IdRes viewId: Int, @DrawableRes imageResId: Int): BaseViewHolder = apply {
        getView<ImageView>(viewId).setImageResource(imageResId)
    }

    /** VISIBLE when true, INVISIBLE when false. */
    fun setVisible(@IdRes viewId: Int, visible: Boolean): BaseViewHolder = apply {
        getView<View>(viewId).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /** GONE when true, VISIBLE when false. */
    fun setGone(@IdRes viewId: Int, gone: Boolean): BaseViewHolder = apply {
        // The library's 2.x setGone reads its flag the other way: true makes the view VISIBLE and
        // false makes it GONE.
        getView<View>(viewId).visibility = if (gone) View.GONE else View.VISIBLE
    }

    /** A click on any of these child views goes to the adapter's OnItemChildClickListener with the row position. */
    fun addOnClickListener(@IdRes vararg viewIds: Int): BaseViewHolder = apply {
        for (id in viewIds) {
            val view = itemView.findViewById<View?>(id) ?: continue
            if (!view.isClickable) view.isClickable = true
            view.setOnClickListener { v ->
                val owner = adapter ?: return@setOnClickListener
                val position = clickPosition(owner)
                if (position >= 0) owner.onItemChildClickListener?.onItemChildClick(owner.asListenerArg(), v, position)
            }
        }
    }

    internal fun clickPosition(owner: BaseQuickAdapter<*, *>): Int {
        val position = layoutPosition
        // A click in the header area gives -1 and is dropped, where the library reports position 0
        // for it.
        return if (position >= owner.headerLayoutCount) position - owner.headerLayoutCount else -1
    }
}
