/*
 * Shows a transparent-styled dialog with a message, a share button and a close button. The
 * companion show runs the caller's lambda on a fresh Builder, then builds and shows the dialog in
 * one step. onCreate inflates the layout into the window and wires both buttons. The share
 * callback is read only at click time, so attaching it with onShareButtonClick after show still
 * takes effect.
 */
package com.brasaza.gaia.rescue.widget

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brasaza.gaia.R

class RescueShareAlertDialog(context: Context, private val builder: Builder) : AlertDialog(context, R.style.Dialog_Default_Transparent) {

    /**
     * Null until onShareButtonClick is called; a share tap without it just dismisses the dialog.
     */
    private var shareButtonClick: ((dialog: RescueShareAlertDialog) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with no parent, so the layout's root layout params are ignored; the view then
        // becomes the window's whole content.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_rescue_share_alert, null, false)
        window?.setContentView(view)
        view.findViewById<TextView>(R.id.tv_message).run {
            text = builder.message
        }
        view.findViewById<LinearLayout>(R.id.btn_share).apply {

            setOnClickListener {
                // The callback runs first and receives this dialog; dismiss follows in every case.
                shareButtonClick?.invoke(this@RescueShareAlertDialog)
                this@RescueShareAlertDialog.dismiss()
            }
        }
        view.findViewById<ImageView>(R.id.btn_close).apply {
            setOnClickListener {
                this@RescueShareAlertDialog.dismiss()
            }
        }
    }

    class Builder {
        /**
         * Stays empty unless the builder lambda assigns it, and it is read only in onCreate.
         */
        var message: CharSequence = ""
    }

    fun onShareButtonClick(shareButtonClick: (dialog: RescueShareAlertDialog) -> Unit): RescueShareAlertDialog {
        this.shareButtonClick = shareButtonClick
        return this
    }

    /**
     * Wraps show so the companion can return the shown dialog for chaining.
     */
    internal fun showInternal(): RescueShareAlertDialog {
        show()
        return this
    }

    companion object {
        fun show(
                context: Context,
                builder: (Builder.() -> Unit)
        ): RescueShareAlertDialog {
            // apply runs the lambda with the Builder as receiver, so the caller writes message =
            // ... directly.
            val dialogBuilder = Builder().apply(builder)
            return RescueShareAlertDialog(context, dialogBuilder).showInternal()
        }
    }

}
