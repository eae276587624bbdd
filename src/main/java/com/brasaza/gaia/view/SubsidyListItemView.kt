/*
 * A reusable row that inflates a title, a value text, a right icon and a root container into
 * itself, and exposes setters for them. The constructor reads an optional title attribute and
 * limits the value to one line. Afterwards callers chain setTitle, setContent and setRightIcon,
 * which return the view itself. Every setter looks its child up again by id, so no child reference
 * is kept.
 */
package com.brasaza.gaia.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brasaza.gaia.R

class SubsidyListItemView(context: Context, attributeSet: AttributeSet): LinearLayout(context, attributeSet) {

    /**
     * With a non-null parent, inflate attaches the layout to this view and returns this view, so
     * the lookups below search this row's own children.
     */
    private val rootView = LayoutInflater
            .from(context)
            .inflate(R.layout.view_subsidy_list_item, this)

    init {
        val ta = context.obtainStyledAttributes(attributeSet, R.styleable.SubsidyListItemView)

        // A missing attribute gives null and an empty string is skipped, so in both cases the
        // layout's own title text stays.
        ta.getString(R.styleable.SubsidyListItemView_title)?.let {
            if (it.isNotEmpty()) {
                setTitle(it)
            }
        }

        setValueLines()
        // The typed array is released only after every attribute has been read.
        ta.recycle()
    }

    fun setViewBackgroundColor(colorId: Int) {
        val view = rootView.findViewById<View>(R.id.view_root)
        view.setBackgroundColor(
                ContextCompat.getColor(context, colorId)
        )
    }

    fun setValueLines(simpleLine: Boolean = true) {
        val textView = rootView.findViewById<TextView>(R.id.tv_value)
        // Passing false allows up to 100 lines, so long values can wrap.
        textView.maxLines =
            if (simpleLine) 1
            else 100
    }

    fun setTitle(title: CharSequence): SubsidyListItemView {
        val textView = rootView.findViewById<TextView>(R.id.tv_title)
        textView.text = title
        return this
    }

    fun getContent(): String {
        return rootView.findViewById<TextView>(R.id.tv_value).text.toString()
    }

    @SuppressLint("DefaultLocale") // 忽略提示
    fun setContent(sequence: CharSequence?, emptyText: String = "--"): SubsidyListItemView {
        var isEmpty = false
        if(sequence!=null){
            // Every "null" substring is removed before trimming, so "NULL null" becomes empty and
            // shows emptyText, while "nullify" leaves "ify" and is shown unchanged. This cleaned
            // string only decides emptiness and is never displayed.
            val string = sequence.toString().toLowerCase().replace("null","").trim().length<=0
            if(string){
                isEmpty = true
            } else {
                isEmpty = sequence.toString().toLowerCase() == "null"
            }
        } else {
            isEmpty = true
        }

        if (isEmpty) {
            rootView.findViewById<TextView>(R.id.tv_value).text = emptyText
        }
        if (!isEmpty) {
            rootView.findViewById<TextView>(R.id.tv_value).text = sequence
        }
        return this
    }

    fun setContentColor(colorId: Int) {
        // Takes a color resource id. setContentColorInt takes a color value instead.
        rootView.findViewById<TextView>(R.id.tv_value)
            .setTextColor(context.getColor(colorId))
    }

    fun setContentColorInt(color: Int) {
        rootView.findViewById<TextView>(R.id.tv_value)
            .setTextColor(color)
    }

    /**
     * Padding is given in dp and truncated to whole pixels, e.g. 15 dp at density 1.5 gives 22.5,
     * which is set as 22. The other three sides keep their current padding.
     */
    fun setBottomPadding(padding: Int) {
        rootView.findViewById<View>(R.id.view_root).apply {
            setPadding(
                paddingStart,
                paddingTop,
                paddingEnd,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    padding.toFloat(),
                    context.resources.displayMetrics
                ).toInt()
            )
        }
    }

    // 设为0，则隐藏
    fun setRightIcon(resId: Int): SubsidyListItemView {
        val imageView = rootView.findViewById<ImageView>(R.id.img_right_icon)
        if (resId != 0) {
            imageView.visibility = View.VISIBLE
            imageView.setImageResource(resId)
        } else imageView.visibility = View.GONE
        return this
    }

    fun setOnRightIconClickListener(action: (() -> Unit)?): SubsidyListItemView {
        // Clicks within 1000 ms of the last accepted one are dropped. lastClickTime starts at 0,
        // so the first click always passes, and a null action still consumes the click.
        rootView.findViewById<ImageView>(R.id.img_right_icon).setOnClickListener(object : OnClickListener {
                private var lastClickTime: Long = 0L
                override fun onClick(view: View?) {
                    if (System.currentTimeMillis() - lastClickTime > 1000) {
                        lastClickTime = System.currentTimeMillis()
                        action?.invoke()
                    }
                }
            })
        return this
    }
}
