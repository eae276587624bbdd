package com.brasaza.gaia.core.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.brasaza.gaia.R

/**
 * Row with a label, a name and/or phone number and a phone icon on the right. Sibling of
 * VinTxtLineView.
 */
class PhoneTxtLineView(context: Context, attributeSet: AttributeSet?) : LinearLayout(context, attributeSet) {

    private val contentView = LayoutInflater.from(context).inflate(R.layout.view_phone_txt_line, this)
    private val tvTitle: TextView = contentView.findViewById(R.id.tv_title)
    private val tvValue: TextView = contentView.findViewById(R.id.tv_value)
    private val imgRight: ImageView = contentView.findViewById(R.id.img_right_icon)

    private var phone: String? = null
    private var rightIconListener: (() -> Unit)? = null
    private var labelType = -1

    init {
        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.PhoneTxtLineView)
        tvTitle.text = typedArray.getString(R.styleable.PhoneTxtLineView_ptlTitle) ?: ""
        typedArray.recycle()
        imgRight.setOnClickListener(object : View.OnClickListener {
            private var mLastClickTime: Long = 0

            override fun onClick(v: View?) {
                val curTime = System.currentTimeMillis()
                if (curTime - mLastClickTime > 1000) {
                    mLastClickTime = curTime
                    onRightIconClick()
                }
            }
        })
    }

    /** Shows "name phone"; the icon shows when showIcon and the phone is not blank. */
    fun setContact(name: String?, phone: String?, showIcon: Boolean = true): PhoneTxtLineView {
        this.phone = phone
        val text = listOfNotNull(name?.takeIf { it.isNotBlank() }, phone?.takeIf { it.isNotBlank() })
            .joinToString(" ")
        tvValue.text = if (text.isEmpty()) "--" else text
        imgRight.isVisible = showIcon && !phone.isNullOrBlank()
        return this
    }

    fun setPhone(phone: String?): PhoneTxtLineView = setContact(null, phone)

    /** The phone number shown, "" when none. */
    fun getContent(): String = phone.orEmpty()

    /** Runs listener when the shown value is tapped. */
    fun setOnContentClickListener(listener: (() -> Unit)?): PhoneTxtLineView {
        tvValue.setOnClickListener { listener?.invoke() }
        return this
    }

    fun setRightIcon(res: Int): PhoneTxtLineView {
        // A resource id of 0 means no icon and hides the view.
        if (res == 0) {
            imgRight.isVisible = false
        } else {
            imgRight.isVisible = true
            imgRight.setImageResource(res)
        }
        return this
    }

    fun setRightIconClickListener(listener: (() -> Unit)?): PhoneTxtLineView {
        rightIconListener = listener
        return this
    }

    /** Type 0: without a click listener, the phone icon opens the dialer with the number. */
    fun setLabelType(type: Int): PhoneTxtLineView {
        labelType = type
        return this
    }

    fun setLabelWidth(width: Int): PhoneTxtLineView {
        tvTitle.layoutParams = tvTitle.layoutParams.also { it.width = width }
        return this
    }

    /** Moves the value to the start of its space, marginStart px after the label. */
    fun alignStart(marginStart: Int): PhoneTxtLineView {
        tvValue.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        (tvValue.layoutParams as? MarginLayoutParams)?.let {
            it.marginStart = marginStart
            tvValue.layoutParams = it
        }
        return this
    }

    private fun onRightIconClick() {
        val listener = rightIconListener
        if (listener != null) {
            listener()
        } else if (labelType == 0 && !phone.isNullOrBlank()) {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
