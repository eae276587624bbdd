/*
 * Shows a list dialog whose rows come from a caller-supplied adapter, with an optional title, an
 * optional negative button and an always-visible positive button. createAndShow applies the DSL
 * block to a fresh Builder, then constructs and shows the dialog. On the first show, onCreate
 * inflates the layout and binds the Builder's title, items and button texts. Button and dismiss
 * callbacks are read only when an event fires, so they can be chained on the returned dialog after
 * it is shown. The dismiss listener clears every callback.
 */
package com.brasaza.gaia.core.extension

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.brasaza.gaia.R
import com.brasaza.gaia.core.adapter.GaiaBaseQuickAdapter
import com.brasaza.gaia.core.widget.WrapContentHeightRecyclerView
import java.util.ArrayList

/**
 * 全局对话框的扩展
 */
class KListDialogExt<T,K:BaseViewHolder> internal constructor(context: Context, private val builder:Builder<T> , val adapter:GaiaBaseQuickAdapter<T,K>) : AlertDialog(context, R.style.Dialog_Default) {

    /**
     * 确定点击，默认内置Dismiss
     */
    private var positiveClick: ((KListDialogExt<T,K>) -> Unit)? = null
    private var negativeClick: ((KListDialogExt<T,K>) -> Unit)? = null

    /**
     * 对话框隐藏回调，内置销毁
     */
    private var onDismiss: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 这里设置对话框的样式
        val context = context
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_k_alert_list, null)
        window?.setContentView(dialogView)
        setCancelable(builder.cancelable)
        setCanceledOnTouchOutside(builder.canceledOnTouchOutside)
        dialogView.findViewById<TextView>(R.id.tv_kdialog_title).text = builder.title

        // isNotBlank hides the title for whitespace-only text as well as for empty text.
        dialogView.findViewById<TextView>(R.id.tv_kdialog_title).visibility = if (builder.title.isNotBlank())View.VISIBLE  else View.GONE
        dialogView.findViewById<WrapContentHeightRecyclerView>(R.id.rv_kdialog_message).apply {
            adapter=this@KListDialogExt.adapter
        }
        // The adapter is attached to the RecyclerView first and then receives the Builder's items,
        // so the same adapter instance renders the rows.
        adapter.setNewData(builder.items)

        // The negative button is configured only for non-empty text; otherwise it keeps whatever
        // visibility the layout gives it.
        if (builder.negativeText.isNotEmpty()) {
            dialogView.findViewById<Button>(R.id.btn_kdialog_negative).text = builder.negativeText
            dialogView.findViewById<Button>(R.id.btn_kdialog_negative).visibility = View.VISIBLE
            dialogView.findViewById<Button>(R.id.btn_kdialog_negative).setOnClickListener(object : View.OnClickListener {
                var lastClickTime = 0L
                override fun onClick(v: View) {
                    // Clicks less than 1000 ms after the last accepted one are ignored. Because
                    // lastClickTime starts at 0, the first click always passes: one accepted at
                    // 5000 blocks 5800, and 6001 passes.
                    if (System.currentTimeMillis() - lastClickTime > 1000) {
                        lastClickTime = System.currentTimeMillis()
                        // 这里处理点击事件

                        if (negativeClick?.invoke(this@KListDialogExt) == null) {
                            // invoke returns Unit when a callback is set, and Unit is not null, so
                            // dismiss runs only when no callback is registered. A registered
                            // callback must close the dialog itself.
                            dismiss()
                        }
                    }
                }
            })
        }
        dialogView.findViewById<Button>(R.id.btn_kdialog_positive).text = builder.positiveText
        dialogView.findViewById<Button>(R.id.btn_kdialog_positive).visibility = View.VISIBLE
        dialogView.findViewById<Button>(R.id.btn_kdialog_positive).setOnClickListener(object : View.OnClickListener {
            var lastClickTime = 0L
            override fun onClick(v: View) {
                if (System.currentTimeMillis() - lastClickTime > 1000) {
                    lastClickTime = System.currentTimeMillis()
                    // 这里处理点击事件
                    if (positiveClick?.invoke(this@KListDialogExt) == null) {
                        // The same rule as the negative button applies: the built-in dismiss
                        // happens only without a positiveClick callback.
                        dismiss()
                    }
                }
            }
        })

        // The listener runs the dismiss callback, drops all lambdas so the dialog holds no caller
        // references, and then unregisters itself, so these steps happen once.
        setOnDismissListener {
            onDismiss?.invoke()
            onDismiss = null
            positiveClick = null
            negativeClick = null
            setOnDismissListener(null)
        }


    }

    /**
     * 设置回调后，不会自行进行Dismiss
     * @param negativeClick (dialog) -> Unit  if negative button clicked
     */
    fun onNegativeButtonClick(negativeClick: (KListDialogExt<T,K>) -> Unit)= apply {
        this.negativeClick = negativeClick
    }

    /**
     * 设置回调后，不会自行进行Dismiss
     * @param positiveClick (dialog) -> Unit  if positive button clicked
     */
    fun onPositiveButtonClick(positiveClick: (KListDialogExt<T,K>) -> Unit ) = apply {
        this.positiveClick = positiveClick
    }

    /**
     * Unlike the two click setters, this one returns Unit and cannot be chained.
     */
    fun onDismiss(onDismiss: (() -> Unit)) {
        this.onDismiss = onDismiss
    }


    /**
     * show() triggers onCreate on first display, and returning this lets callers attach callbacks
     * afterwards.
     */
    internal fun showInternal(): KListDialogExt<T,K> {
        show()
        return this@KListDialogExt

    }

    /**
     * 默认的字符串列表适配器
     */
    class ListDialogAdapter :BaseQuickAdapter<String,BaseViewHolder>(R.layout.item_k_alert_list){
        /**
         * A null item is assigned as-is to the TextView.
         */
        override fun convert(helper: BaseViewHolder, item: String?) {
            helper.getView<TextView>(R.id.tv_body).text = item
        }

    }

    /**
     * DSL 建造者
     */
    class Builder<T>() {
        var title: CharSequence = ""
        var items=ArrayList<T>()
        var negativeText: CharSequence = ""
        var positiveText: CharSequence = "确定"
        /**
         * cancelable and canceledOnTouchOutside are vals, so the DSL cannot change them and both
         * are always true.
         */
        val cancelable = true
        val canceledOnTouchOutside = true
    }

    companion object {
        /**
         * DSL 语法入口
         */
        fun <T,K : BaseViewHolder> createAndShow( context: Context,adapter:GaiaBaseQuickAdapter<T,K>, builder: Builder<T>.() -> Unit): KListDialogExt<T,K> {
            // The DSL block fully configures the Builder before the dialog reads it in onCreate.
            val dialog = KListDialogExt(context, Builder<T>().apply(builder),adapter)
            return dialog.showInternal()
        }
    }


}
