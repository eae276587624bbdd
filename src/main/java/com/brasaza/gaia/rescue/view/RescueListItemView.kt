/*
 * Builds a labelled row that inflates a title and content layout and may take its title from an
 * XML attribute. Chainable setters fill the content text, make a phone number tappable so it opens
 * the dialer, or show a right-hand icon. Missing or "null"-like values display "--". Icon clicks
 * pass through ThrottledClickListener, which ignores taps that arrive within the interval of the
 * last accepted one.
 */
package com.brasaza.gaia.rescue.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jzxiang.pickerview.R.id.tv_title
import com.brasaza.gaia.R
import unnamed.ClickableLinkSpan

class RescueListItemView  constructor(context: Context,  attributeSet: AttributeSet): LinearLayout(context, attributeSet) {

    private var contentView: View

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.view_rescue_list_txt_item, this)
        // Index 0 is the first attribute of the RescueListItemView styleable. The typed array must
        // be recycled after reading, as it is below.
        val ta = context.obtainStyledAttributes(attributeSet, R.styleable.RescueListItemView);
        ta.getString(0)?.apply {
            // An empty attribute is ignored, so the layout's own title text stays.
            if (isNotEmpty()) {
                setTitle(this)
            }
        }
        ta.recycle()
    }

    fun setTitle(title: CharSequence): RescueListItemView {
        contentView.findViewById<TextView>(tv_title).text = title

        return this
    }

    fun setContent(content: CharSequence?): RescueListItemView {

        if (!isPlaceholder(content)) {
            contentView.findViewById<TextView>(R.id.tv_content).text = content
        } else {
            contentView.findViewById<TextView>(R.id.tv_content).text = "--"
        }

        return this
    }

    fun setPhoneContent(phone: CharSequence?): RescueListItemView {

        if (!isPlaceholder(phone)) {
            // Kept as a plain String for the dial URI and for the span length.
            val phoneNumber = phone.toString()
            //创建个性化点击对象
            val clickSpan: ClickableLinkSpan
            //创建SpannableStringBuilder
            val ssb: SpannableStringBuilder = SpannableStringBuilder()
            ssb.append(phone)
            clickSpan = ClickableLinkSpan {
                try {
                    // ACTION_DIAL with a tel: URI opens the dialer with the number filled in,
                    // without placing the call.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
                    // The flag lets the start work when the context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    contentView.context.startActivity(intent)
                } catch (t:Throwable){
                    t.printStackTrace()
                }

            }
            // The span covers the whole text; an 11-character number gets a span from 0 to 11.
            ssb.setSpan(clickSpan, 0, phoneNumber.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Without LinkMovementMethod, the TextView does not pass taps to the clickable span.
            contentView.findViewById<TextView>(R.id.tv_content).movementMethod = LinkMovementMethod.getInstance()
            contentView.findViewById<TextView>(R.id.tv_content).text = ssb
        } else {
            contentView.findViewById<TextView>(R.id.tv_content).text = "--"
        }

        return this
    }

    fun setValueLines( simpleLine: Boolean){
        // A value of 100 serves as an effectively unlimited line count for multi-line content.
        contentView.findViewById<TextView>(R.id.tv_content).maxLines = if (simpleLine) 1 else 100
    }

    fun setRightIconVisible( isVisible: Boolean): RescueListItemView {
        contentView.findViewById<ImageView>(R.id.img_right_icon).visibility = if (isVisible) View.VISIBLE else View.GONE
        return this
    }

    fun setRightIcon( icon: Int): RescueListItemView {
        val view = contentView.findViewById<ImageView>(R.id.img_right_icon)

        // A value of 0 means no resource, so the icon is hidden instead of loaded.
        if (icon != 0) {
            view.visibility = View.VISIBLE

            view.setImageResource(icon)
        } else {
            view.visibility = View.GONE
        }

        return this
    }

    fun setOnRightIconClickListener( strategy: (()->Unit)?): RescueListItemView {
        contentView.findViewById<ImageView>(R.id.img_right_icon).setOnClickListener(
            ThrottledClickListener(1000L, strategy))

        return this
    }

    // Null, blank after removing "null" parts, or the text "null" counts as missing
    private fun isPlaceholder(value: CharSequence?): Boolean {
        if (value == null) return true
        val clean = value.toString().lowercase().replace("null", "").trim()
        return clean.isEmpty() || value.toString().lowercase() == "null"
    }

    class ThrottledClickListener(
        private val interval: Long, private val strategy: (() -> Unit)?
    ) : View.OnClickListener {
        /**
         * Starting at 0 lets the first click through, because the current time far exceeds the
         * interval.
         */
        private var lastClickTime = 0L

        override fun onClick(v: View) {
            val currentTime = System.currentTimeMillis()
            // With an interval of 1000, a click accepted at 5000 ms blocks one at 5800 ms
            // (difference 800). A click at 6001 ms passes. Ignored clicks do not move
            // lastClickTime.
            if ( currentTime - lastClickTime > interval) {
                lastClickTime = currentTime

                // A null strategy still consumes and throttles the click but does nothing.
                strategy?.invoke()
            }
        }
    }

}
