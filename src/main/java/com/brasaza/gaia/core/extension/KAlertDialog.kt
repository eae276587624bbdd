/*
 * Alert dialog configured through a Builder block and gated by DialogManger. show() builds the
 * dialog and calls showInternal, which makes a priority tag with a random uuid and calls show()
 * only when DialogManger accepts it; the dismiss listener hands the tag back. onCreate inflates
 * the layout and applies the builder's texts and flags, and both buttons go through onButtonClick
 * with a one-second guard against repeated taps. Click callbacks can be set after show through the
 * infix methods, because the listeners read those fields only when a click happens.
 */
package com.brasaza.gaia.core.extension

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.brasaza.gaia.R
import com.brasaza.gaia.core.manager.DialogManger
import java.util.UUID

@SuppressLint("ResourceType")
class KAlertDialog(context: Context, private val builder: Builder) :
    AlertDialog(context, R.style.Dialog_Default_Transparent) {

    /**
     * Defaults: only the positive button shows, labeled 确定; a blank title or empty hint hides its
     * view, and an empty negativeText hides that button.
     */
    class Builder {
        var title: CharSequence = ""
        var message: CharSequence = ""
        var hintMessage: CharSequence = ""
        var negativeText: CharSequence = ""
        var positiveText: CharSequence = "确定"
        var cancelable: Boolean = true
        var canceledOnTouchOutside: Boolean = true
        /** With true, a button click dismisses the dialog after running its callback. */
        var autoDismiss: Boolean = true
    }

    /**
     * Null until showInternal runs; removeTag ignores null, so dismissing a dialog shown another
     * way leaves DialogManger unchanged.
     */
    private var mDialogTag: DialogManger.DialogTag? = null
    private var positiveClick: ((KAlertDialog) -> Unit)? = null
    private var negativeClick: ((KAlertDialog) -> Unit)? = null

    private var onDismiss: (() -> Unit)? = null
    private var onShow: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null, false)
        window?.setContentView(contentView)

        setCancelable(builder.cancelable)
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside)

        //标题
        val tvTitle = contentView.findViewById<TextView>(R.id.tv_kdialog_title)
        tvTitle.text = builder.title
        tvTitle.visibility = if (builder.title.isNotBlank()) View.VISIBLE else View.GONE
        //信息
        contentView.findViewById<TextView>(R.id.tv_kdialog_message).text = builder.message
        val tvHint = contentView.findViewById<TextView>(R.id.tv_kdialog_hint)
        tvHint.text = builder.hintMessage
        tvHint.visibility = if (builder.hintMessage.isNotEmpty()) View.VISIBLE else View.GONE

        //取消按钮, shown only with a text
        val negativeTV = contentView.findViewById<Button>(R.id.btn_kdialog_negative)
        negativeTV.visibility = if (builder.negativeText.isNotEmpty()) View.VISIBLE else View.GONE
        negativeTV.text = builder.negativeText
        // Click times live in local vars captured by each listener and start at 0, so the first
        // click always passes; taps at 5000 ms and 5600 ms run the callback once.
        var negativeLastClickTime = 0L
        negativeTV.setOnClickListener {
            // ignore repeated clicks within one second
            if (System.currentTimeMillis() - negativeLastClickTime > 1000L) {
                negativeLastClickTime = System.currentTimeMillis()
                onButtonClick(negativeClick)
            }
        }
        //确定按钮
        val positiveTV = contentView.findViewById<Button>(R.id.btn_kdialog_positive)
        positiveTV.text = builder.positiveText
        // The positive button is always visible, unlike the negative one.
        positiveTV.visibility = View.VISIBLE
        var positiveLastClickTime = 0L
        positiveTV.setOnClickListener {
            if (System.currentTimeMillis() - positiveLastClickTime > 1000L) {
                positiveLastClickTime = System.currentTimeMillis()
                onButtonClick(positiveClick)
            }
        }

        // Runs once: drops the callbacks and hands the tag back to DialogManger.
        setOnDismissListener {
            onDismiss?.invoke()
            onDismiss = null
            positiveClick = null
            negativeClick = null
            setOnDismissListener(null)
            DialogManger.removeTag(mDialogTag)
        }
        // Fires onShow at most once, then clears it.
        setOnShowListener {
            onShow?.invoke()
            onShow = null
            setOnShowListener(null)
        }
    }

    /** Without a callback the click dismisses; with one, it runs and autoDismiss decides. */
    private fun onButtonClick(block: ((KAlertDialog) -> Unit)?) {
        if (block == null) {
            dismiss()
            return
        }
        block(this)
        // isShowing skips a second dismiss when the callback already closed the dialog.
        if (builder.autoDismiss && isShowing) dismiss()
    }

    /**
     * Returns this so calls chain after show, as in show(ctx) {...} onPositiveButtonClick {...}; a
     * later call replaces the earlier block.
     */
    infix fun onNegativeButtonClick(block: (KAlertDialog) -> Unit): KAlertDialog {
        this.negativeClick = block
        return this
    }

    infix fun onPositiveButtonClick(block: (KAlertDialog) -> Unit): KAlertDialog {
        this.positiveClick = block
        return this
    }

    /**
     * Runs first in the dismiss listener, before the click callbacks are dropped and the tag is
     * removed.
     */
    fun onDismiss(block: () -> Unit) {
        onDismiss = block
    }

    /** The block runs when the dialog is shown; it can be set right after show. */
    fun onShow(block: () -> Unit) {
        onShow = block
    }

    companion object {
        fun show(
            context: Context,
            priority: DialogManger.Priority = DialogManger.Priority.ALERT_PRIORITY,
            configure: Builder.() -> Unit
        ): KAlertDialog {
            return KAlertDialog(context, Builder().apply(configure)).showInternal(priority)
        }

        /**
         * Returns null, and builds no dialog, when the fragment has no activity.
         */
        fun show(
            fragment: Fragment,
            priority: DialogManger.Priority = DialogManger.Priority.ALERT_PRIORITY,
            configure: Builder.() -> Unit
        ): KAlertDialog? {
            return fragment.activity?.let { show(it, priority, configure) }
        }
    }

    internal fun showInternal(
        priority: DialogManger.Priority? = DialogManger.Priority.ALERT_PRIORITY
    ): KAlertDialog {
        // A null priority falls back to ALERT_PRIORITY; the uuid keeps tags of equal priority
        // distinct, so removeTag drops only this dialog's entry.
        mDialogTag = DialogManger.DialogTag(priority ?: DialogManger.Priority.ALERT_PRIORITY, UUID.randomUUID().toString())
        // Shown only when DialogManger accepts the tag; the instance is returned either way.
        if (DialogManger.pushTag(mDialogTag!!)) {
            show()
        }
        return this
    }
}
