/*
 * Shows one label-and-value row inflated from a layout, with the title optionally taken from an
 * XML attribute. The setters fill the value text and show "--" when the value is blank or only
 * "null". They return the view so calls can be chained. The phone setter makes the whole number a
 * tappable link that opens the dialer.
 */
package com.brasaza.gaia.rescue_input.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.brasaza.gaia.R

import java.util.Locale

import unnamed.ClickableLinkSpan

/**
 * 详情页面渲染View
 */
class RescueMergeItemView : LinearLayout {
    private val rootView: View

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Inflating with this as the root attaches the layout's children directly to this
        // LinearLayout.
        rootView =
            LayoutInflater.from(context).inflate(R.layout.view_rescue_merge_txt_item, this)
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.RescueMergeItemView)
        // Index 0 is the first attribute of the RescueMergeItemView styleable; a missing or empty
        // title keeps the layout's default text.
        val title = typedArray.getString(0)
        if (title != null && title.isNotEmpty()) {
            setTitle(title)
        }
        typedArray.recycle()
    }

    fun setTitle(title: CharSequence): RescueMergeItemView {
        val titleView = rootView.findViewById<TextView>(R.id.tv_title)
        titleView.text = title
        return this
    }

    fun setContent(content: CharSequence?): RescueMergeItemView {
        if (content == null || content.isNullEasy()) {
            rootView.findViewById<TextView>(R.id.tv_content).text = "--"
        } else {
            rootView.findViewById<TextView>(R.id.tv_content).text = content
        }
        return this
    }

    fun setPhoneContent(phone: CharSequence?): RescueMergeItemView {
        if (phone == null || phone.isNullEasy()) {
            rootView.findViewById<TextView>(R.id.tv_content).text = "--"
        } else {
            val ss = SpannableStringBuilder()
            ss.append(phone)
            ss.setSpan(ClickableLinkSpan {
                val phoneCall = phone.toString()
                try {
                    val intent = Intent(
                        Intent.ACTION_DIAL,
                        Uri.parse("tel:$phoneCall")
                    )
                    // The flag lets the dialer start even when the view's context is not an
                    // Activity; a failed launch is only logged.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    rootView.context.startActivity(intent)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }, 0, phone.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // LinkMovementMethod passes taps on the TextView to the clickable span.
            rootView.findViewById<TextView>(R.id.tv_content).movementMethod =
                LinkMovementMethod.getInstance()
            rootView.findViewById<TextView>(R.id.tv_content).text = ss
        }
        return this
    }

    fun setValueLines(simpleLine: Boolean) {
        rootView.findViewById<TextView>(R.id.tv_content).maxLines = if (simpleLine) 1 else 100
    }
}

// 空白、仅含 "null" 的文本都视为空
private fun CharSequence.isNullEasy(): Boolean {
    // Every "null" is removed before trimming, so " Null " and "nullnull" count as empty, but
    // "null 5" does not.
    val lower = toString().lowercase(Locale.getDefault())
    return lower.replace("null", "").trim().isEmpty() || lower == "null"
}
