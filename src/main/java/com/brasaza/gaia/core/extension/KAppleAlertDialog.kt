/*
 * Builds an alert dialog from a Builder filled in by a lambda, registers it with DialogManger
 * under a random tag and priority, and shows it only if pushTag accepts that tag. The static show
 * creates the dialog and calls showInternal; onCreate then inflates the layout, applies the
 * Builder values and wires both buttons, each limited to one click per second. Click and dismiss
 * callbacks can be attached after show returns, since they are read when the events fire. On
 * dismiss every callback is cleared and the tag is removed from DialogManger.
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
import com.brasaza.gaia.R
import com.brasaza.gaia.core.manager.DialogManger
import java.util.UUID

@SuppressLint("ResourceType")
class KAppleAlertDialog(context: Context, private val builder: Builder) :
    AlertDialog(context, R.style.Dialog_Default_Transparent) {

    /**
     * Set by showInternal and handed to DialogManger.removeTag on dismiss; it stays null if the
     * dialog is shown without showInternal.
     */
    private var mDialogTag: DialogManger.DialogTag? = null

    /**
     * Runs once from the dismiss listener, which then clears it.
     */
    private var onDismiss: (() -> Unit)? = null

    /**
     * The click listeners read this field at click time, so it can be set after show has
     * returned.
     */
    internal var positiveClick: ((dialog: KAppleAlertDialog) -> Unit)? = null

    /**
     * Read at click time like positiveClick; when it is non-null it replaces the default dismiss,
     * so the callback must dismiss the dialog itself.
     */
    internal var negativeClick: ((dialog: KAppleAlertDialog) -> Unit)? = null


    companion object {
        fun show(
            context: Context,
            priority: DialogManger.Priority = DialogManger.Priority.ALERT_PRIORITY,
            builder: Builder.() -> Unit
        ): KAppleAlertDialog {
            // The lambda configures the Builder before the dialog exists, so onCreate later reads
            // values that are already final.
            return KAppleAlertDialog(context, Builder().apply(builder)).showInternal(priority)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val customView = LayoutInflater.from(context).inflate(
            R.layout.dialog_alert_apple, null, false
        )
        window?.setContentView(customView)

        setCancelable(builder.cancelable)
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside)

        customView.findViewById<TextView>(R.id.tv_kdialog_title).text = builder.title
        // isBlank hides a title that is empty or only whitespace, such as " ".
        customView.findViewById<TextView>(R.id.tv_kdialog_title).visibility =
            if (builder.title.isBlank()) View.GONE else View.VISIBLE
        customView.findViewById<TextView>(R.id.tv_kdialog_message).text = builder.message

        // negative
        if (builder.negativeText.isNotEmpty()) {
            customView.findViewById<Button>(R.id.btn_kdialog_negative).text = builder.negativeText
            customView.findViewById<Button>(R.id.btn_kdialog_negative).visibility = View.VISIBLE
            customView.findViewById<Button>(R.id.btn_kdialog_negative).setOnClickListener(
                object : View.OnClickListener {
                    private var lastTime = 0L
                    override fun onClick(p0: View?) {
                        // The first click always passes because lastTime starts at 0. A click at
                        // 5000 ms sets lastTime to 5000, a click at 5800 ms (gap 800) is ignored,
                        // and a click at 6100 ms (gap 1100) runs.
                        if (System.currentTimeMillis() - lastTime > 1000) {
                            lastTime = System.currentTimeMillis()
                            (negativeClick?.invoke(this@KAppleAlertDialog)
                                ?: dismiss())
                        }
                    }
                })
        }

        // positive
        customView.findViewById<Button>(R.id.btn_kdialog_positive).text = builder.positiveText
        // The positive button is shown on every dialog, so the Builder default for positiveText is
        // non-empty.
        customView.findViewById<Button>(R.id.btn_kdialog_positive).visibility = View.VISIBLE
        customView.findViewById<Button>(R.id.btn_kdialog_positive).setOnClickListener(
            object : View.OnClickListener {
                private var lastTime = 0L
                override fun onClick(p0: View?) {
                    if (System.currentTimeMillis() - lastTime > 1000) {
                        // invoke returns Unit, which is non-null, so dismiss runs only when no
                        // positiveClick is set.
                        lastTime = System.currentTimeMillis()
                        (positiveClick?.invoke(this@KAppleAlertDialog) ?: dismiss())
                    }
                }

            })

        // Cancelling by back press or outside touch also ends in dismiss, so this cleanup and the
        // tag removal run for every way the dialog closes.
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

    class Builder {
        var title: CharSequence = ""
        var message: CharSequence = ""
        var negativeText: CharSequence = ""
        /**
         * Gives the always-visible positive button a label when the caller sets none.
         */
        var positiveText: CharSequence = "确定"
        var cancelable: Boolean = true
        var canceledOnTouchOutside: Boolean = true
    }


    /**
     * Returns this so it can be chained onto the result of show.
     */
    fun onNegativeButtonClick(negativeClick: (dialog: KAppleAlertDialog) -> Unit): KAppleAlertDialog {
        this.negativeClick = negativeClick
        return this
    }

    fun onPositiveButtonClick(positiveClick: (dialog: KAppleAlertDialog) -> Unit): KAppleAlertDialog {
        this.positiveClick = positiveClick
        return this
    }

    private var onShow: (() -> Unit)? = null


    fun onDismiss(onDismiss: () -> Unit) {
        this.onDismiss = onDismiss
    }

    /**
     * Internal show
     */
    internal fun showInternal(priority: DialogManger.Priority? = DialogManger.Priority.ALERT_PRIORITY): KAppleAlertDialog {
        // A null priority falls back to ALERT_PRIORITY, and the random UUID gives each dialog its
        // own tag.
        mDialogTag = DialogManger.DialogTag(priority ?: DialogManger.Priority.ALERT_PRIORITY, UUID.randomUUID().toString())
        // If pushTag returns false, show is not called and the dialog is returned unshown, still
        // holding its tag.
        if (DialogManger.pushTag(mDialogTag!!)) {
            show()
        }

        return this
    }
}
