/*
 * Shows a warning alert dialog whose texts come from a Builder, and registers it with DialogManger
 * under a randomly generated tag. The companion show creates the dialog and calls showInternal,
 * which calls show() only when the manager accepts the tag. onCreate then inflates the layout,
 * fills the text views and wires both buttons. A button callback replaces the default dismiss, and
 * the dismiss listener releases every callback and removes the tag from the manager.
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
class KWarningAlertDialog(context: Context, private val builder: Builder) :
    AlertDialog(context, R.style.Dialog_Default_Transparent) {
    class Builder {
        var title: CharSequence = ""
        var message: CharSequence = ""
        var warningMessage: CharSequence = ""
        var negativeText: CharSequence = ""
        var positiveText: CharSequence = "确定"
        /**
         * Both flags are vals fixed at true, so a builder lambda cannot change them.
         */
        val isCancelable: Boolean = true
        val isCanceledOnTouchOutside: Boolean = true
    }

    /**
     * Null until showInternal assigns it, and removed from DialogManger once the dialog is
     * dismissed.
     */
    private var mDialogTag: DialogManger.DialogTag? = null //可以借此进行dialog相关操作
    private var positiveClick: ((KWarningAlertDialog) -> Unit)? = null
    private var negativeClick: ((KWarningAlertDialog) -> Unit)? = null

    private var onDismiss: (() -> Unit)? = null
    private var onShow: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = context
        val contentView =
            LayoutInflater.from(context).inflate(R.layout.dialog_alert_warning, null, false)
        window?.setContentView(contentView)


        setCancelable(builder.isCancelable)
        setCanceledOnTouchOutside(builder.isCanceledOnTouchOutside)


        //标题
        val tvTitle = contentView.findViewById<TextView>(R.id.tv_kdialog_title)
        tvTitle.text = builder.title
        // isNotBlank hides the title for whitespace-only text such as "  ", not just for an empty
        // one.
        tvTitle.visibility = if (builder.title.isNotBlank()) View.VISIBLE else View.GONE
        //信息
        val tvMsg = contentView.findViewById<TextView>(R.id.tv_kdialog_message)
        tvMsg.text = builder.message

        val tvWarningMessage = contentView.findViewById<TextView>(R.id.tv_warning_message)
        tvWarningMessage.text = builder.warningMessage

        //取消按钮
        if (builder.negativeText.isNotEmpty()) {
            val negativeTV = contentView.findViewById<Button>(R.id.btn_kdialog_negative)
            negativeTV.text = builder.negativeText
            negativeTV.visibility = View.VISIBLE
            // A local captured by the listener, so it resets each time onCreate runs.
            var negativeLastClickTime = 0L
            negativeTV.setOnClickListener {
                // ignore repeated clicks within one second
                if (System.currentTimeMillis() - negativeLastClickTime > 1000L) {
                    negativeLastClickTime = System.currentTimeMillis()
                    // The callback is read at click time, so one set after showing still applies.
                    // A supplied callback must call dismiss itself.
                    val block = negativeClick
                    if (block == null) {
                        dismiss()
                    } else {
                        block(this)
                    }
                }
            }
        }
        //确定按钮
        val positiveTV = contentView.findViewById<Button>(R.id.btn_kdialog_positive)
        positiveTV.text = builder.positiveText
        positiveTV.visibility = View.VISIBLE
        var positiveLastClickTime = 0L
        positiveTV.setOnClickListener {
            // ignore repeated clicks within one second
            if (System.currentTimeMillis() - positiveLastClickTime > 1000L) {
                positiveLastClickTime = System.currentTimeMillis()
                positiveClick?.let {
                    it.invoke(this)
                } ?: run {
                    dismiss()
                }
            }
        }

        // The user's onDismiss runs first, then all callbacks are cleared so a later dismiss
        // cannot run them again.
        setOnDismissListener {
            onDismiss?.invoke()
            onDismiss = null
            positiveClick = null
            negativeClick = null
            setOnDismissListener(null)
            DialogManger.removeTag(mDialogTag)
        }
        // Runs onShow at most once and then detaches itself.
        setOnShowListener {
            onShow?.invoke()
            onShow = null
            setOnShowListener(null)
        }
    }

    /**
     * Returns this so calls can be chained after show.
     */
    fun onNegativeButtonClick(block: (KWarningAlertDialog) -> Unit): KWarningAlertDialog {
        this.negativeClick = block
        return this
    }

    fun onPositiveButtonClick(block: (KWarningAlertDialog) -> Unit): KWarningAlertDialog {
        this.positiveClick = block
        return this
    }


    /**
     * Unlike the click setters, this returns Unit and cannot be chained.
     */
    fun onDismiss(block: () -> Unit) {
        onDismiss = block
    }


    companion object {
        fun show(
            context: Context,
            priority: DialogManger.Priority,
            builder: Builder.() -> Unit,
        ): KWarningAlertDialog {
            return KWarningAlertDialog(context, Builder().apply(builder)).showInternal(priority)
        }

        fun showInFragment(
            fragment: Fragment,
            priority: DialogManger.Priority = DialogManger.Priority.ALERT_PRIORITY,
            builder: Builder.() -> Unit
        ): KWarningAlertDialog? {
            // Returns null without creating a dialog when the fragment has no activity.
            return fragment.activity?.let { show(it, priority, builder) }
        }
    }

    internal fun showInternal(
        priority: DialogManger.Priority? = DialogManger.Priority.ALERT_PRIORITY
    ): KWarningAlertDialog {
        // A null priority falls back to ALERT_PRIORITY.
        val priorityInternal = priority ?: DialogManger.Priority.ALERT_PRIORITY
        val uuid = UUID.randomUUID().toString()
        mDialogTag = DialogManger.DialogTag(priorityInternal, uuid)
        // When pushTag returns false, show is skipped and the dialog is returned without being
        // shown, so onCreate has not run.
        val pushResult = DialogManger.pushTag(mDialogTag!!)
        if (pushResult) {
            show()
        }
        return this
    }
}
