/*
 * A bottom-anchored input dialog that collects one line of text and passes the trimmed text to a
 * caller-supplied callback. The hint, input type and max length setters only store values, and
 * onCreate applies them, so they must be set before the dialog is first shown. The send button is
 * enabled only while the trimmed text is non-empty. SendClickListener reads the field back through
 * the dialog and invokes the listener, ignoring repeat clicks inside its delay, and dismissing the
 * dialog clears the field.
 */
package com.brasaza.gaia.core.widget

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AppCompatDialog

import com.brasaza.gaia.R
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

import unnamed.EditTextUtils
import unnamed.KeyboardUtils
import unnamed.StringUtils

class RemarkSendDialog(mContext: Context) : AppCompatDialog(mContext) {

    private var onSendListener: ((String) -> Unit)? = null

    private var hintText: String? = null

    private var inputType: Int? = null

    private var maxLength: Int? = null

    fun getOnSendListener(): ((String) -> Unit)? {
        return onSendListener
    }

    fun setOnSendListener(listener: ((String) -> Unit)?) {
        onSendListener = listener
    }

    fun setHint(hint: String?) {
        this.hintText = hint
    }

    fun setInputType(inputType: Int?) {
        this.inputType = inputType
    }

    fun setMaxLength(maxLength: Int?) {
        this.maxLength = maxLength
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_remark_send)
        configureWindow()
        // 设置editText监听
        val editText = findViewById<EditText>(R.id.et_input)!!
        // Re-evaluated on every text change, so input of only spaces or newlines keeps the send
        // button disabled.
        EditTextUtils.addTextChangedListener(editText) { text ->
            findViewById<GaiaButton>(R.id.btn_send)!!.apply {
                isEnabled = StringUtils.trimAndStripNewlines(text).isNotEmpty()
            }
        }
        // 设置按钮监听
        findViewById<GaiaButton>(R.id.btn_send)!!.apply {
            // A 1000 ms gap is required between accepted clicks.
            setOnClickListener(SendClickListener(1000, this@RemarkSendDialog))
        }
        // 设置键盘打开
        KeyboardUtils.showKeyboard(editText)
        // 设置hint
        hintText?.let {
            editText.hint = it
        }
        // 设置类型
        inputType?.let {
            editText.inputType = it
        }
        // 设置最大长度
        maxLength?.let { maxLength ->
            editText.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        }
        // 设置关闭监听
        setOnDismissListener {
            findViewById<EditText>(R.id.et_input)!!.setText(null)
        }
        // Cancel (back press or a touch outside, since the dialog is cancelable) toggles the soft
        // keyboard's visibility; the keyboard was requested open in onCreate.
        setOnCancelListener {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }
    }

    fun showKeyboard() {
        KeyboardUtils.showKeyboard(findViewById<EditText>(R.id.et_input)!!)
    }

    /**
     * This relies on the content view set in onCreate; before that, findViewById returns null and
     * the !! throws. It returns this for chaining.
     */
    fun clearContent(): RemarkSendDialog {
        findViewById<EditText>(R.id.et_input)!!.setText("")
        return this
    }

    /**
     * The cursor is placed after the new text so that typing continues at the end.
     */
    fun setContent(content: String): RemarkSendDialog {
        findViewById<EditText>(R.id.et_input)!!.setText(content)
        // 移到到最后
        val editText = findViewById<EditText>(R.id.et_input)!!
        EditTextUtils.moveCursorToEnd(editText)
        return this
    }

    /**
     * The window spans the full width, wraps its content height and sits at the bottom. The
     * attributes object is assigned back to the window so the changed size takes effect. A null
     * background leaves the drawing to the layout, and SOFT_INPUT_STATE_VISIBLE asks for the
     * keyboard when the window gains focus.
     */
    private fun configureWindow() {
        window?.run {
            setGravity(Gravity.BOTTOM)
            attributes?.run {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
                window?.attributes = this
            }
        }
        setCancelable(true)
        window?.run {
            setBackgroundDrawable(null)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
    }

    /**
     * Throttles send clicks by wall-clock time. With delayMillis 1000, a first click at t passes
     * (lastClickTime starts at 0), a click at t+600 is ignored, and a click at t+1200 passes.
     * Click tracking runs for every click, accepted or not.
     */
    class SendClickListener(private val delayMillis: Long, private val dialog: RemarkSendDialog) :
        View.OnClickListener {
        private var lastClickTime: Long = 0

        @SensorsDataInstrumented
        override fun onClick(v: View?) {
            if (System.currentTimeMillis() - lastClickTime > delayMillis) {
                lastClickTime = System.currentTimeMillis()
                // The throttle time is updated even when no listener is set, in which case an
                // accepted click sends nothing.
                dialog.getOnSendListener()?.run {
                    val text =
                        StringUtils.trimAndStripNewlines(dialog.findViewById<EditText>(R.id.et_input)!!.text.toString())
                    this(text)
                }
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
    }
}
