/*
 * A compound form row: inflating view_rescue_common_item into this LinearLayout supplies the title
 * text and the EditText, and the rciTitle and rciHint XML attributes fill them when present.
 * Callers read or set the text through content and setContentText. They choose a mode after
 * construction by calling enableAmountInput, enableNumberInput or setOnClickListener.
 */
package com.brasaza.gaia.rescue.widget

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.brasaza.gaia.R

/**
 * Form row of the subsidy apply screens: a title and an input field. Amount and number modes set
 * the keyboard; the content listener gets the text after every change.
 */
class RescueCommonItemView(context: Context, attributeSet: AttributeSet?) : LinearLayout(context, attributeSet) {

    private val tvTitle: TextView
    val contentET: EditText

    init {
        LayoutInflater.from(context).inflate(R.layout.view_rescue_common_item, this)
        tvTitle = findViewById(R.id.tv_title)
        contentET = findViewById(R.id.et_content)
        val ta = context.obtainStyledAttributes(attributeSet, R.styleable.RescueCommonItemView)
        ta.getString(R.styleable.RescueCommonItemView_rciTitle)?.let { tvTitle.text = it }
        ta.getString(R.styleable.RescueCommonItemView_rciHint)?.let { contentET.hint = it }
        // Missing attributes leave whatever the layout sets; the TypedArray is recycled because it
        // is a pooled resource.
        ta.recycle()
    }

    val content: String
        get() = contentET.text?.toString() ?: ""

    fun setContentText(text: CharSequence?) {
        contentET.setText(text ?: "")
    }

    /**
     * Each call adds another watcher without removing earlier ones. setContentText also triggers
     * it, because setText fires afterTextChanged.
     */
    fun setOnContentChanged(listener: (String) -> Unit) {
        contentET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                listener(s?.toString() ?: "")
            }
        })
    }

    /** Decimal amount with at most two digits after the point. */
    fun enableAmountInput() {
        contentET.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // The filter builds the text as it would look after the edit and rejects the whole edit by
        // returning "" when the result fails. For example, "12.3" accepts "4", giving "12.34", but
        // refuses "5", which would give "12.345". A leading "." fails because a digit must come
        // first, and clearing the field is allowed.
        contentET.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            val result = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
            if (result.isEmpty() || Regex("^\\d+(\\.\\d{0,2})?$").matches(result)) null else ""
        })
    }

    /** Whole numbers only. */
    fun enableNumberInput() {
        contentET.inputType = InputType.TYPE_CLASS_NUMBER
    }

    /** A click listener turns the row into a picker: the field no longer takes typing. */
    override fun setOnClickListener(l: OnClickListener?) {
        // Any call, even with null, leaves the field unfocusable, and nothing here makes it
        // focusable again; the field gets the same listener so that taps on it also reach l.
        super.setOnClickListener(l)
        contentET.isFocusable = false
        contentET.isFocusableInTouchMode = false
        contentET.setOnClickListener(l)
    }
}
