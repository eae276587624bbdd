/*
 * The XML attributes set title, hint, initial content, arrow and an optional length limit once at
 * inflation. Input modes work by replacing the field's filters: setMaxLength, setVinInputMode and
 * setAmountInputMode each overwrite what was set before, so only the last call applies. The amount
 * filter reads decimalDigits and maxAmount at each edit, so setInputDigits takes effect even after
 * setAmountInputMode.
 */
package com.brasaza.gaia.core.widget

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.brasaza.gaia.R

/**
 * Form row: a title on the left and a content field on the right. The field takes input; once a
 * click listener is set the row becomes a picker, the field stops taking input and shows an arrow.
 */
class CommonItemView(context: Context, attributeSet: AttributeSet?) : LinearLayout(context, attributeSet) {

    private val rootView: View = LayoutInflater.from(context).inflate(R.layout.view_common_item, this)
    private val tvTitle: TextView = rootView.findViewById(R.id.tv_title)
    private val etContent: EditText = rootView.findViewById(R.id.et_content)
    private val imgArrow: ImageView = rootView.findViewById(R.id.img_arrow)

    private var decimalDigits = 2
    private var maxAmount: Float? = null

    init {
        val typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CommonItemView)
        tvTitle.text = typedArray.getString(R.styleable.CommonItemView_civTitle) ?: ""
        etContent.hint = typedArray.getString(R.styleable.CommonItemView_civHint) ?: ""
        etContent.setText(typedArray.getString(R.styleable.CommonItemView_civContent) ?: "")
        imgArrow.isVisible = typedArray.getBoolean(R.styleable.CommonItemView_civShowArrow, false)
        // 0, the default, means no limit; only a positive value installs a LengthFilter.
        val maxLength = typedArray.getInt(R.styleable.CommonItemView_civMaxLength, 0)
        if (maxLength > 0) setMaxLength(maxLength)
        typedArray.recycle()
    }

    val title: String
        get() = tvTitle.text.toString()

    val content: String
        get() = etContent.text?.toString() ?: ""

    fun setTitleText(text: CharSequence?) {
        tvTitle.text = text ?: ""
    }

    /** A null text clears the field. The content listener fires as for typed text. */
    fun setContentText(text: CharSequence?) {
        etContent.setText(text ?: "")
    }

    fun setContentHint(hint: CharSequence?) {
        etContent.hint = hint ?: ""
    }

    /**
     * True once the content has a non-space character.
     */
    fun isFilled(): Boolean = content.isNotBlank()

    /**
     * Each call adds another watcher; earlier listeners stay, and all fire after every change,
     * including setContentText.
     */
    fun setOnContentChangedListener(listener: (String) -> Unit) {
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                listener(s?.toString() ?: "")
            }
        })
    }

    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        // Picker mode: the field shows the picked value and passes taps on to the row.
        etContent.isFocusable = false
        etContent.isFocusableInTouchMode = false
        etContent.isLongClickable = false
        // A null listener still turns off input and shows the arrow; only the field's click
        // forwarding is cleared.
        etContent.setOnClickListener(if (l == null) null else OnClickListener { l.onClick(this) })
        imgArrow.isVisible = true
    }

    fun setInputType(type: Int) {
        etContent.inputType = type
    }

    /**
     * Replaces all filters, including a VIN or amount filter set earlier.
     */
    fun setMaxLength(length: Int) {
        etContent.filters = arrayOf(InputFilter.LengthFilter(length))
    }

    /** VIN: 17 letters or digits, upper case. */
    fun setVinInputMode() {
        etContent.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        etContent.filters = arrayOf(
            InputFilter { source, start, end, _, _, _ ->
                val kept = source.subSequence(start, end).filter { it.isLetterOrDigit() && it.code < 128 }
                // Returning null keeps the input as typed; otherwise the kept characters replace
                // it, so pasting "ab-1" gives "ab1", which AllCaps then turns into "AB1".
                if (kept.length == end - start) null else kept
            },
            InputFilter.AllCaps(),
            InputFilter.LengthFilter(17)
        )
    }

    /**
     * Amount: digits with one decimal point and at most setInputDigits decimals (2 by default);
     * with a max, an edit giving a larger value is refused.
     */
    fun setAmountInputMode(max: Float? = null) {
        maxAmount = max
        etContent.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        etContent.filters = arrayOf(amountFilter)
    }

    fun setInputDigits(digits: Int) {
        decimalDigits = digits
    }

    /**
     * Checks the text the edit would produce rather than the typed characters; returning ""
     * rejects the edit and null accepts it.
     */
    private val amountFilter = InputFilter { source, start, end, dest: Spanned, dstart, dend ->
        val result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) +
                dest.subSequence(dend, dest.length)
        // An edit that empties the field is always accepted.
        if (result.isEmpty()) return@InputFilter null
        // With 2 digits, "12.", ".5" and "12.34" pass but "12.345" and "1.2.3" do not; with 0
        // digits only plain digits pass.
        val pattern = if (decimalDigits > 0) Regex("^\\d*(\\.\\d{0,$decimalDigits})?$") else Regex("^\\d*$")
        val max = maxAmount
        when {
            !pattern.matches(result) -> ""
            // A lone "." passes as the start of a number; with max 100, typing 1 after "100" gives
            // "1001", which is refused.
            max != null && result != "." && (result.toFloatOrNull() ?: 0f) > max -> ""
            else -> null
        }
    }
}
