/*
 * A row layout with a title, a value, a description and an optional right icon, inflated into this
 * LinearLayout. The init block reads styled attributes and applies only the non-empty or non-zero
 * ones through the same public setters, so unset attributes keep the layout's defaults, and it
 * then forces the value onto a single line. Each setter looks its child up by id on every call,
 * and most return this for chaining. Two throttled listener classes wrap optional callbacks for
 * description and icon clicks.
 */
package com.brasaza.gaia.core.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.brasaza.gaia.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

import java.util.Locale

class SimpleTxtLineView(context: Context, attributeSet: AttributeSet) :
    LinearLayout(context, attributeSet) {

    /**
     * Inflating with this as root attaches the layout and returns this layout itself, so later
     * lookups search the inflated children.
     */
    private val rootView: View =
        LayoutInflater.from(context).inflate(R.layout.view_simple_txt_line, this)

    init {
        val typedArray =
            context.obtainStyledAttributes(attributeSet, R.styleable.SimpleTxtLineView)
        // A missing string attribute comes back null and is skipped.
        val title = typedArray.getString(5)
        if (!title.isNullOrEmpty()) {
            setTitle(title)
        }
        val content = typedArray.getString(0)
        if (!content.isNullOrEmpty()) {
            setContent(content)
        }
        val description =
            typedArray.getString(1)
        if (!description.isNullOrEmpty()) {
            setDescription(description)
        }
        val icon = typedArray.getResourceId(4, 0)
        if (icon != 0) {
            setIconResource(icon)
        }

        val titleColor =
            typedArray.getResourceId(7, 0)
        if (titleColor != 0) {
            setTitleColor(titleColor)
        }

        // The bold flag replaces the title typeface with the default bold one, discarding any
        // custom font family.
        if (typedArray.getBoolean(6, false)) {
            rootView.findViewById<TextView>(R.id.tv_title).typeface =
                Typeface.defaultFromStyle(Typeface.BOLD)
        }

        // The size is read as a pixel dimension and applied in px by setTitleSize; 0 means unset.
        val titleSize =
            typedArray.getDimension(8, 0F)
        if (titleSize != 0F) {
            setTitleSize(titleSize)
        }

        // 行数改成一行
        setValueLines()
        typedArray.recycle()
    }

    fun setViewBackgroundColor(colorId: Int) {
        rootView.findViewById<View>(R.id.view_root)
            .setBackgroundColor(ContextCompat.getColor(context, colorId))
    }

    /**
     * true gives one line; false allows up to 100 lines.
     */
    fun setValueLines(simpleLine: Boolean = true) {
        rootView.findViewById<TextView>(R.id.tv_value).maxLines =
            if (simpleLine) 1 else 100
    }

    fun setTitle(title: CharSequence): SimpleTxtLineView {
        rootView.findViewById<TextView>(R.id.tv_title).text = title
        return this
    }

    fun setTitleSize(f: Float): SimpleTxtLineView {
        rootView.findViewById<TextView>(R.id.tv_title)
            .setTextSize(TypedValue.COMPLEX_UNIT_PX, f)
        return this
    }

    /** Width of the title in px, so titles of several rows line up. */
    fun setLabelWidth(width: Int): SimpleTxtLineView {
        val tvTitle = rootView.findViewById<TextView>(R.id.tv_title)
        // Reassigning the params makes the view lay itself out again with the new width.
        tvTitle.layoutParams = tvTitle.layoutParams.also { it.width = width }
        return this
    }

    fun setTitleColor(@ColorRes i: Int): SimpleTxtLineView {
        rootView.findViewById<TextView>(R.id.tv_title).setTextColor(ContextCompat.getColor(context, i))
        return this
    }

    fun setContent(content: CharSequence): SimpleTxtLineView {
        rootView.findViewById<TextView>(R.id.tv_value).text = content
        return this
    }

    fun getContent(): String {
        return rootView.findViewById<TextView>(R.id.tv_value).text.toString()
    }

    /**
     * Shows emptyText for null or for text that is blank once every "null" (any case) is removed.
     * "NULL" becomes "" and "null null" trims to "", so both show "--". "nullable" leaves "able"
     * and is shown unchanged.
     */
    @SuppressLint("DefaultLocale")
    fun setContentOrDefault(
        content: CharSequence?,
        emptyText: String = "--"
    ): SimpleTxtLineView {
        val contentIsEmpty: Boolean
        if (content == null) {
            contentIsEmpty = true
        } else {
            contentIsEmpty =
                content.toString().lowercase(Locale.getDefault()).replace( "null", "").trim().isEmpty() || content.toString().lowercase(Locale.getDefault()) == "null"
        }
        if (contentIsEmpty) {
            rootView.findViewById<TextView>(R.id.tv_value).text = emptyText
        } else {
            rootView.findViewById<TextView>(R.id.tv_value).text = content
        }
        return this
    }

    fun setContentColor(@ColorRes colorRes: Int) {
        rootView.findViewById<TextView>(R.id.tv_value).setTextColor(context.getColor(colorRes))
    }

    fun setContentColorInt(color: Int) {
        rootView.findViewById<TextView>(R.id.tv_value).setTextColor(color)
    }

    /**
     * Converts dp to px using the display density and keeps the other paddings. For example, 8 dp
     * at density 2.0 gives 16 px, and fractional results are truncated by toInt.
     */
    fun setBottomPadding(dp: Int) {
        val rootView = rootView.findViewById<View>(R.id.view_root)
        rootView.setPadding(
            rootView.paddingStart,
            rootView.paddingTop,
            rootView.paddingEnd,
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                context.resources.displayMetrics
            ).toInt()
        )
    }

    fun setDescription(content: CharSequence): SimpleTxtLineView {
        rootView.findViewById<TextView>(R.id.tv_descri).text = content
        return this
    }

    /**
     * Takes dp units, unlike setTitleSize, which takes px.
     */
    fun setDescriptionSize(dp: Float): SimpleTxtLineView {
        rootView.findViewById<TextView>(R.id.tv_descri).setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp)
        return this
    }

    fun setDescriptionColor(@ColorRes i: Int): SimpleTxtLineView {
        rootView.findViewById<TextView>(R.id.tv_descri).setTextColor(context.getColor(i))
        return this
    }

    fun setDescriptionClickListener(callback: (() -> Unit)?): SimpleTxtLineView {
        rootView.findViewById<TextView>(R.id.tv_descri)
            .setOnClickListener(DescriptionClickListener(1000, callback))
        return this
    }

    /**
     * Passing 0 hides the icon with GONE, so it takes no space.
     */
    fun setIconResource(@DrawableRes i: Int): SimpleTxtLineView {
        val imgIcon = rootView.findViewById<ImageView>(R.id.img_right_icon)
        if (i != 0) {
            imgIcon.visibility = View.VISIBLE
            imgIcon.setImageResource(i)
        } else {
            imgIcon.visibility = View.GONE
        }
        return this
    }

    fun setIconClickListener(callback: (() -> Unit)?): SimpleTxtLineView {
        rootView.findViewById<View>(R.id.img_right_icon)
            .setOnClickListener(IconClickListener(1000, callback))
        return this
    }

    /**
     * The margin is set only when the value view's params are ConstraintLayout params. The params
     * are then reassigned so the layout updates.
     */
    fun setContentMarginStart(marginPx: Int): SimpleTxtLineView {
        val tvContent = rootView.findViewById<TextView>(R.id.tv_value)
        val layoutParams = tvContent.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.marginStart = marginPx
        rootView.findViewById<TextView>(R.id.tv_value).layoutParams = layoutParams
        return this
    }

    /**
     * The first click always passes because lastClickTime starts at 0. After that, a click is
     * accepted only if more than delayMillis has passed since the last accepted one. A null
     * callback makes accepted clicks no-ops, and tracking runs on every click.
     */
    class DescriptionClickListener(private val delayMillis: Long, private val callback: (() -> Unit)?) :
        OnClickListener {
        private var lastClickTime: Long = 0

        @SensorsDataInstrumented
        override fun onClick(view: View?) {
            if (System.currentTimeMillis() - lastClickTime > delayMillis) {
                lastClickTime = System.currentTimeMillis()
                callback?.invoke()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }

    /**
     * Same throttling as DescriptionClickListener, used for the right icon with a 1000 ms gap set
     * by setIconClickListener.
     */
    class IconClickListener(private val delayMillis: Long, private val callback: (() -> Unit)?) :
        OnClickListener {
        private var lastClickTime: Long = 0

        @SensorsDataInstrumented
        override fun onClick(view: View?) {
            if (System.currentTimeMillis() - lastClickTime > delayMillis) {
                lastClickTime = System.currentTimeMillis()
                callback?.invoke()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }
}
