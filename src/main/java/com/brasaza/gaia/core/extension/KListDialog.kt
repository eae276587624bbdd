/*
 * Shows a dialog that lists strings in a recycler view under an optional title, with a positive
 * button and an optional negative button. A Builder supplies the title, items, button texts and
 * cancel flags. onCreate inflates the layout, binds the items through ListDialogAdapter and wires
 * both buttons with a one-second click limit. Button and dismiss callbacks are read when events
 * fire and are cleared on dismiss. Unlike KAppleAlertDialog, showInternal calls show directly
 * without a DialogManger tag, and the companion object is empty.
 */
package com.brasaza.gaia.core.extension

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brasaza.gaia.R
import com.brasaza.gaia.core.widget.WrapContentHeightRecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class KListDialog(context: Context, private val builder: Builder) :
    AlertDialog(context, R.style.Dialog_Default) {
    companion object {
    }

    /**
     * Invoked once by the dismiss listener and then set to null.
     */
    private var onDismiss: (() -> Unit)? = null

    /**
     * When set, a positive click calls this instead of dismissing, so the callback has to dismiss
     * the dialog itself.
     */
    var positiveClick: ((dialog: KListDialog) -> Unit)? = null

    var negativeClick: ((dialog: KListDialog) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val customView = LayoutInflater.from(context).inflate(
            R.layout.dialog_k_alert_list, null, false
        )
        window?.setContentView(customView)

        setCancelable(builder.cancelable)
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside)

        customView.findViewById<TextView>(R.id.tv_kdialog_title).text = builder.title
        customView.findViewById<TextView>(R.id.tv_kdialog_title).visibility =
            if (builder.title.isNullOrBlank()) View.GONE else View.VISIBLE

        val adapter = ListDialogAdapter()
        customView.findViewById<WrapContentHeightRecyclerView>(R.id.rv_kdialog_message).adapter =
            adapter
        // The adapter is attached before its data is set, and each string in items becomes one
        // row.
        adapter.setNewData(builder.items)

        // negative
        if ((builder.negativeText?.length ?: 0) > 0) {
            customView.findViewById<Button>(R.id.btn_kdialog_negative).text = builder.negativeText
            customView.findViewById<Button>(R.id.btn_kdialog_negative).visibility = View.VISIBLE
            customView.findViewById<Button>(R.id.btn_kdialog_negative).setOnClickListener(
                object : View.OnClickListener {
                    private var lastTime = 0L
                    override fun onClick(p0: View?) {
                        // Within 1000 ms of the last accepted click, further clicks are dropped;
                        // for example, clicks at 2000 ms and 2500 ms run only the first.
                        if (System.currentTimeMillis() - lastTime > 1000) {
                            lastTime = System.currentTimeMillis()
                            (negativeClick?.invoke(this@KListDialog)
                                ?: dismiss())
                        }
                    }

                })
        }

        // positive
        customView.findViewById<Button>(R.id.btn_kdialog_positive).text = builder.positiveText
        // The positive button is made visible whatever positiveText holds.
        customView.findViewById<Button>(R.id.btn_kdialog_positive).visibility = View.VISIBLE
        customView.findViewById<Button>(R.id.btn_kdialog_positive).setOnClickListener(
            object : View.OnClickListener {
                private var lastTime = 0L
                override fun onClick(p0: View?) {
                    if (System.currentTimeMillis() - lastTime > 1000) {
                        lastTime = System.currentTimeMillis()
                        (positiveClick?.invoke(this@KListDialog) ?: dismiss())
                    }
                }

            })

        // Unlike KAppleAlertDialog, dismissal here removes no DialogManger tag, because none was
        // pushed.
        setOnDismissListener {
            onDismiss?.invoke()
            onDismiss = null
            positiveClick = null
            negativeClick = null
            setOnDismissListener(null)
        }
    }

    /**
     * Binds each string to the tv_body view of item_k_alert_list.
     */
    class ListDialogAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_k_alert_list) {
        override fun convert(helper: BaseViewHolder, item: String?) {
            helper.getView<TextView>(R.id.tv_body).text = item
        }
    }

    class Builder {
        var title: CharSequence? = null
        var items: ArrayList<String>? = null
        var negativeText: CharSequence? = null
        var positiveText: CharSequence? = null
        /**
         * Both flags default to false, so the dialog closes only through its buttons unless the
         * caller enables them.
         */
        var cancelable: Boolean = false
        var canceledOnTouchOutside: Boolean = false
    }

    fun onNegativeButtonClick(negativeClick: (dialog: KListDialog) -> Unit): KListDialog {
        this.negativeClick = negativeClick
        return this
    }

    fun onPositiveButtonClick(positiveClick: (dialog: KListDialog) -> Unit): KListDialog {
        this.positiveClick = positiveClick
        return this
    }

    fun onDismiss(onDismiss: () -> Unit) {
        this.onDismiss = onDismiss
    }

    /**
     * Internal show
     */
    internal fun showInternal(): KListDialog {
        // Shows the dialog at once, without any priority check.
        show()
        return this
    }
}
